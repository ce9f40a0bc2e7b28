package jp.solvitix.sossignal

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.telephony.SmsManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetupTest
import jakarta.mail.internet.MimeMultipart
import jp.solvitix.sossignal.data.Contact
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingSmsManager::class, JapanGeocoder::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SendTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val mail = GreenMail(ServerSetupTest.SMTP.dynamicPort())
    private val app get() = Host.app as Application
    private val vm get() = ViewModelProvider(rule.activity)[SosViewModel::class.java]
    private val lm get() = app.getSystemService(LocationManager::class.java)

    @Before fun setUp() {
        mail.setUser("sos@example.com", "sos@example.com", "secret")
        mail.start()
        Host.installSms()
        shadowOf(app).grantPermissions(
            Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
        )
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

    private fun fix() = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 35.681236; longitude = 139.767125; accuracy = 5f; time = System.currentTimeMillis()
    }

    /** Plays the devices' part until the send is done. */
    private fun runSend(smsResult: (String) -> Int = { Activity.RESULT_OK }) {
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
        assertEquals(Phase.COUNTDOWN, vm.sendState.value!!.phase)
        rule.onNodeWithText("2人に送信します").assertExists()
        runSend()

        val sms = RecordingSmsManager.sent.map { it.first }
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
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("【急病】"))
        val uri = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.single()
        assertEquals("jp.solvitix.sossignal.fileprovider", uri.authority)
        rule.onNodeWithText("閉じる").performScrollTo().performClick()
        assertEquals(null, vm.sendState.value)
    }
}
