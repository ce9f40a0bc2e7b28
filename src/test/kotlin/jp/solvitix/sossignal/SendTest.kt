/*
 * End-to-end tests of an SOS send. GreenMail serves SMTP on a local dynamic port,
 * RecordingSmsManager records every SMS, and JapanGeocoder supplies a fixed address. runSend
 * stands in for the GPS and the radio until sendState reaches DONE. The tests then check each
 * StepKey's status and text, the SMS bodies, the mail and its photo, and the share intent. Further
 * tests cover the home-screen notices and the buzzer overlay.
 */
package jp.solvitix.sossignal

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.telephony.SmsManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetupTest
import jakarta.mail.internet.MimeMultipart
import java.time.Duration
import jp.solvitix.sossignal.core.Buzzer
import jp.solvitix.sossignal.data.Contact
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingSmsManager::class, JapanGeocoder::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SendTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A dynamic port lets the server bind any free port; setUp passes the actual port to the app's
     * settings.
     */
    private val mail = GreenMail(ServerSetupTest.SMTP.dynamicPort())
    private val app get() = Host.app as Application
    private val vm get() = ViewModelProvider(rule.activity)[SosViewModel::class.java]
    private val lm get() = app.getSystemService(LocationManager::class.java)

    @Before fun setUp() {
        // The mailbox login matches the smtpUser and smtpPassword saved below, so authenticated
        // sends are accepted.
        mail.setUser("sos@example.com", "sos@example.com", "secret")
        mail.start()
        Host.installSms()
        shadowOf(app).grantPermissions(
            Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
        )
        // 花子 has only a phone and 太郎 has both, so one send yields two SMS and one mail, to 太郎.
        vm.upsertContact(Contact(id = "a", name = "花子", phone = "090-1111-2222", email = ""))
        vm.upsertContact(Contact(id = "b", name = "太郎", phone = "080-3333-4444", email = "taro@example.com"))
        vm.updateSettings(
            vm.settings.copy(
                senderName = "山田", smtpUser = "sos@example.com", smtpPassword = "secret",
                smtpHost = "127.0.0.1", smtpPort = mail.smtp.port,
            )
        )
    }

    @After fun tearDown() = mail.stop()

    /**
     * A Tokyo fix with 5 m accuracy, timestamped now; the screen later shows it as "（誤差約5m）".
     */
    private fun fix() = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 35.681236; longitude = 139.767125; accuracy = 5f; time = System.currentTimeMillis()
    }

    /** Plays the devices' part until the send is done. */
    private fun runSend(smsResult: (String) -> Int = { Activity.RESULT_OK }) {
        // On each turn, a fix is injected only while the location step is RUNNING, and any new SMS
        // is answered with smsResult for its number.
        Host.loopUntil {
            val s = vm.sendState.value
            if (s?.steps?.get(StepKey.LOCATION)?.status == StepStatus.RUNNING) shadowOf(lm).simulateLocation(fix())
            Host.answerSms(smsResult)
            s?.phase == Phase.DONE
        }
        rule.waitForIdle()
    }

    @Test fun sendFromHomeButtonEndToEnd() {
        Host.addCamera("0", CameraCharacteristics.LENS_FACING_BACK)
        rule.onNodeWithText("急病").performClick()
        // A home button first opens a countdown, during which the send can still be cancelled.
        assertEquals(Phase.COUNTDOWN, vm.sendState.value!!.phase)
        rule.onNodeWithText("2人に送信します").assertExists()
        runSend()

        val sms = RecordingSmsManager.sent.map { it.first }
        // Sorting then reversing puts 090 before 080, so the check does not depend on send order.
        // The numbers arrive without hyphens.
        assertEquals(listOf("09011112222", "08033334444"), sms.map { it.destinationAddress }.sorted().reversed())
        sms.forEach {
            val text = it.parts.joinToString("")
            assertTrue(text, "急に体調が悪くなり" in text && "35.681236, 139.767125" in text && JapanGeocoder.ADDRESS in text)
        }
        val got = mail.receivedMessages.single()
        assertEquals("taro@example.com", got.allRecipients.single().toString())
        assertEquals("【緊急SOS】急病（山田）", got.subject)
        val parts = got.content as MimeMultipart
        assertTrue((parts.getBodyPart(0).content as String).contains("送信者：山田"))
        // The mail has two parts: the text, then the JPEG from the single back camera.
        assertEquals(2, parts.count)
        assertTrue(parts.getBodyPart(1).isMimeType("image/jpeg"))

        rule.onNodeWithText("送信処理が完了しました").assertExists()
        val steps = vm.sendState.value!!.steps
        assertTrue(steps.toString(), steps.values.all { it.status == StepStatus.OK })
        rule.onNodeWithText("35.681236, 139.767125（誤差約5m）\n${JapanGeocoder.ADDRESS}").assertExists()
        rule.onNodeWithText("送信完了：花子、太郎").assertExists()
        rule.onNodeWithText("1枚撮影").assertExists()
        rule.onNodeWithText("送信完了（写真1枚添付）").assertExists()

        rule.onNodeWithText("送信時刻を共有").performScrollTo().performClick()
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual share intent, which carries the text and one content URI
        // from the app's FileProvider.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("【急病】"))
        val uri = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.single()
        assertEquals("jp.solvitix.sossignal.fileprovider", uri.authority)
        rule.onNodeWithText("閉じる").performScrollTo().performClick()
        // Closing the result clears sendState.
        assertEquals(null, vm.sendState.value)
    }

    @Test fun sendErrorPaths() {
        vm.updateSettings(vm.settings.copy(takePhoto = false))
        // a cancel during the countdown sends nothing
        rule.onNodeWithText("急病").performClick()
        rule.onNodeWithText("cancel").performClick()
        // Runs 5 s of looper time past the cancel to show nothing is sent later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(null, vm.sendState.value)
        assertTrue(RecordingSmsManager.sent.isEmpty())

        // without the SMS and location permissions both steps fail with their reasons; the mail still goes
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION)
        rule.onNodeWithText("急病").performClick()
        runSend()
        var steps = vm.sendState.value!!.steps
        assertEquals(Step(StepStatus.FAILED, "SMS送信の権限がありません"), steps[StepKey.SMS])
        // Without the location permission the send goes on with no position; the mail step still
        // succeeds.
        assertEquals(Step(StepStatus.FAILED, "位置情報の権限がありません（位置なしで送信します）"), steps[StepKey.LOCATION])
        assertEquals(StepStatus.OK, steps[StepKey.MAIL]!!.status)
        assertTrue(mail.receivedMessages.single().content.toString().isNotEmpty())
        assertTrue(RecordingSmsManager.sent.isEmpty())
        rule.onNodeWithText("閉じる").performScrollTo().performClick()

        // an SMS answered with an error names who failed and who got it; without SMTP settings no mail
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        // An empty SMTP password makes the mail step SKIPPED, so the server's count stays at the
        // one earlier mail.
        vm.updateSettings(vm.settings.copy(smtpPassword = ""))
        rule.onNodeWithText("急病").performClick()
        // Only 太郎's number gets RESULT_ERROR_NO_SERVICE, which is shown as "圏外です" next to his
        // name.
        runSend { if (it == "08033334444") SmsManager.RESULT_ERROR_NO_SERVICE else Activity.RESULT_OK }
        steps = vm.sendState.value!!.steps
        assertEquals(Step(StepStatus.FAILED, "送信完了：花子\n失敗：太郎（圏外です）"), steps[StepKey.SMS])
        assertEquals(StepStatus.SKIPPED, steps[StepKey.MAIL]!!.status)
        assertEquals(1, mail.receivedMessages.size)
    }

    @Test fun homeNoticesLeadToTheirFixes() {
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS)
        shadowOf(lm).setLocationEnabled(false)
        // Pausing and resuming the activity after the denial is how these tests bring the new
        // permission and location state onto the home screen.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        // The notification permission is never granted in this class, so it is listed alongside
        // SMS.
        rule.onNodeWithText("次の権限が許可されていません：SMS送信、通知").assertExists()
        rule.onNodeWithText("許可する").performClick()
        assertTrue(Manifest.permission.SEND_SMS in shadowOf(rule.activity).lastRequestedPermission.requestedPermissions)
        rule.onNodeWithText("アプリの設定を開く").performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(rule.activity).nextStartedActivity.action)
        rule.onNodeWithText("位置情報の設定を開く").performClick()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(rule.activity).nextStartedActivity.action)

        // With every button deleted, home shows a link to the button editor.
        vm.buttons.toList().forEach { vm.deleteButton(it) }
        rule.onNodeWithText("ボタンを追加する").performScrollTo().performClick()
        rule.onNodeWithText("ボタンを追加").assertExists()
        rule.onNodeWithText("緊急送信").performClick()
        // With every contact deleted, home links to the contact editor.
        vm.contacts.toList().forEach { vm.deleteContact(it) }
        rule.onNodeWithText("連絡先を登録する").performScrollTo().performClick()
        rule.onNodeWithText("連絡先を追加").assertExists()
    }

    @Test fun buzzerSoundsUntilItsOverlayStopsIt() {
        rule.onNodeWithText("防犯ブザーを鳴らす").performScrollTo().performClick()
        assertTrue(Buzzer.on.value)
        assertTrue(ShadowToneGenerator.getPlayedTones().isNotEmpty())
        rule.onNodeWithText("防犯ブザー").assertExists()
        // The overlay's "作動中" control stops the tone and removes the overlay.
        rule.onNode(hasText("作動中") and hasClickAction()).performClick()
        assertFalse(Buzzer.on.value)
        rule.onNodeWithText("防犯ブザー").assertDoesNotExist()
    }
}
