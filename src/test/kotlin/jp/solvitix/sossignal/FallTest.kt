/*
 * Robolectric tests for fall detection, from the settings switch to the SMS that is sent. Fake
 * accelerometer readings go to a shadow sensor. A hand-built FallDetectService receives every
 * recorded service start and registers its listener. The results show up in FallMonitor's global
 * state, in notifications 1001, 1002 and 1003, in the alert activity and in RecordingSmsManager.
 * Detection must be on (detectionOn or the switch, then deliverStarts) before impact, or no
 * listener hears the readings. FallMonitor is an object, so setUp resets it to Idle before every
 * test.
 */
package jp.solvitix.sossignal

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties.ProgressBarRangeInfo
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import jp.solvitix.sossignal.data.AppSettings
import jp.solvitix.sossignal.data.Contact
import jp.solvitix.sossignal.data.Repository
import jp.solvitix.sossignal.fall.FallAlertActivity
import jp.solvitix.sossignal.fall.FallDetectService
import jp.solvitix.sossignal.fall.FallDetector
import jp.solvitix.sossignal.fall.FallMonitor
import jp.solvitix.sossignal.fall.FallState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToneGenerator

/** The fall jobs; the service's clock follows the looper's (instrumentedPackages). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingSmsManager::class], instrumentedPackages = ["jp.solvitix.sossignal.fall"])
class FallTest {
    /**
     * FreshApp must clear the cached view-model factory before the compose rule launches
     * MainActivity. Otherwise SosViewModel would hold an earlier test's Application.
     */
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = Host.app as Application
    /**
     * The provider is keyed to the activity, so this returns the same SosViewModel the screens
     * use, and changes made through it show in the UI.
     */
    private val vm get() = ViewModelProvider(rule.activity)[SosViewModel::class.java]
    private val sm get() = app.getSystemService(SensorManager::class.java)
    /**
     * Notification ids as these tests read them: 1001 is the "detection on" notice, 1002 the
     * countdown alert with its two actions, 1003 the send result.
     */
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private lateinit var accel: Sensor
    /**
     * The single service built so far; deliverStarts reuses it until it has stopped itself.
     */
    private var service: FallDetectService? = null
    /**
     * Simulated clock in milliseconds, advanced only by sample; sensor timestamps are this value
     * times 1,000,000 nanoseconds.
     */
    private var t = 1_000_000L

    @Before fun setUp() {
        Host.installSms()
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.POST_NOTIFICATIONS)
        accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        // Gives the sensor a 16 G range, above the 5 G peaks the tests send.
        shadowOf(accel).setMaximumRange(16 * FallDetector.G)
        shadowOf(sm).addSensor(accel)
        FallMonitor.set(FallState.Idle)
        // One contact gives the fall SMS a recipient; noAlertOrNoSendWhereTheRulesSayNot deletes
        // it to reach the failure path.
        vm.upsertContact(Contact(id = "a", name = "花子", phone = "0901112222", email = ""))
        // A 15 s countdown is what the assertions expect, e.g. "あと15秒（15秒）" and "15秒間応答なし".
        vm.updateSettings(vm.settings.copy(fallCountdownSec = 15))
    }

    /** Hands each recorded service start to the service, as the system would. */
    private fun deliverStarts() {
        // Drains every queued start in order, so a switch-on followed by a switch-off is delivered
        // in that order.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            // A service that called stopSelf is replaced by a newly created one, as the system
            // would start a fresh instance.
            val s = service?.takeUnless { shadowOf(it).isStoppedBySelf }
                ?: Robolectric.buildService(FallDetectService::class.java, intent).create().get().also { service = it }
            s.onStartCommand(intent, 0, 1)
        }
        // Runs whatever the service posted to the main looper while handling the starts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * One reading of g gravities on the z axis, afterMs after the previous one; the default of 20
     * ms is a 50 Hz stream.
     */
    private fun sample(g: Float, afterMs: Long = 20) {
        t += afterMs
        shadowOf(sm).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(accel).setValues(floatArrayOf(0f, 0f, g * FallDetector.G))
                .setTimestamp(t * 1_000_000).build()
        )
    }

    /** A free fall of 100 ms, an impact of [peakG], then rest; or the impact alone. */
    private fun impact(peakG: Float, freeFall: Boolean = true) {
        // A rest reading 6 s after the last sample, so each impact starts well clear of the
        // previous one's readings.
        sample(1f, 6_000)
        // Five readings 20 ms apart at 0.1 G make the 100 ms free fall.
        if (freeFall) repeat(5) { sample(0.1f) }
        sample(peakG)
        // Twelve rest readings, 240 ms at 1 G, follow the peak.
        repeat(12) { sample(1f) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun detectionOn() {
        vm.updateSettings(vm.settings.copy(fallEnabled = true))
        // Turning the setting on queues ACTION_START; delivering it makes the service register its
        // sensor listener.
        deliverStarts()
    }

    private fun waitDone(): FallState.Done {
        // Answers the SMS on every turn so the send can report back, while loopUntil advances the
        // looper through the countdown.
        Host.loopUntil { Host.answerSms(); FallMonitor.state.value is FallState.Done }
        return FallMonitor.state.value as FallState.Done
    }

    private fun finished(screen: ActivityScenario<FallAlertActivity>): Boolean {
        var finishing = true
        // A destroyed scenario counts as finished; otherwise isFinishing is read on the activity's
        // thread.
        if (screen.state != Lifecycle.State.DESTROYED) screen.onActivity { finishing = it.isFinishing }
        return finishing
    }

    private fun settingsTab() = rule.onNodeWithText("設定").performClick()

    /** The alert screen that SosApp opened on the countdown. */
    private fun openedAlert(): Intent {
        rule.waitForIdle()
        // Drops other started activities until it finds the alert. first throws if the sequence
        // ends, at null, without one.
        return generateSequence { shadowOf(app).nextStartedActivity }
            .first { it.component?.className == FallAlertActivity::class.java.name }
    }

    @Test fun switchStartsAndStopsTheService() {
        settingsTab()
        // The third toggle on the settings tab is the fall switch.
        val switch = rule.onAllNodes(isToggleable())[2]
        switch.performScrollTo().performClick()
        assertTrue(Repository(app).loadSettings().fallEnabled)
        assertEquals(FallDetectService.ACTION_START, shadowOf(app).peekNextStartedService().action)
        deliverStarts()
        assertTrue(shadowOf(sm).listeners.isNotEmpty())
        assertEquals("衝撃検知 ON", nm.getNotification(1001).extras.getString("android.title"))
        // A 3.5 G impact after a free fall starts a countdown.
        impact(3.5f)
        assertTrue(FallMonitor.state.value is FallState.Countdown)

        // Turning off must remove the listener, stop the service, reset the state to Idle and take
        // down the pending alert.
        switch.performClick()
        deliverStarts()
        assertFalse(Repository(app).loadSettings().fallEnabled)
        assertTrue(shadowOf(sm).listeners.isEmpty())
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(FallState.Idle, FallMonitor.state.value)
        assertNull(nm.getNotification(1002))
    }

    /**
     * Four paths run in turn: cancel from the notification, letting the countdown run out, "send
     * now" from the notification, and a test detection.
     */
    @Test fun impactCountsDownThenSends() {
        detectionOn()
        impact(3.5f)
        val countdown = FallMonitor.state.value as FallState.Countdown
        assertEquals(listOf(15, false), listOf(countdown.total, countdown.test))
        val alert = nm.getNotification(1002)
        assertEquals(listOf("大丈夫です（送信しない）", "すぐに通報"), alert.actions.map { it.title.toString() })
        assertTrue(ShadowToneGenerator.getPlayedTones().isNotEmpty())
        openedAlert()

        alert.actions[0].actionIntent.send()
        deliverStarts()
        assertEquals(FallState.Idle, FallMonitor.state.value)
        assertNull(nm.getNotification(1002))

        // Nothing is pressed this time, so waitDone runs the looper through the full 15 s before
        // the SMS goes.
        impact(3.5f)
        val done = waitDone()
        assertTrue(done.summary, done.ok)
        assertTrue(RecordingSmsManager.sent.single().first.parts.joinToString("").contains("15秒間応答なし"))
        assertEquals("自動通報を送信しました", nm.getNotification(1003).extras.getString("android.title"))

        impact(3.5f)
        // Action 1 sends at once, which brings the SMS total to 2.
        nm.getNotification(1002).actions[1].actionIntent.send()
        deliverStarts()
        assertTrue(waitDone().ok)
        assertEquals(2, RecordingSmsManager.sent.size)

        settingsTab()
        // The test detection starts a countdown flagged as a test; sendNow skips the wait, and
        // every text carries the ［テスト］ mark.
        rule.onNodeWithText("落下をテスト検知する").performScrollTo().performClick()
        deliverStarts()
        assertTrue((FallMonitor.state.value as FallState.Countdown).test)
        assertEquals("［テスト］強い衝撃を検知しました", nm.getNotification(1002).extras.getString("android.title"))
        FallDetectService.sendNow(app)
        deliverStarts()
        assertTrue(waitDone().test)
        assertTrue(RecordingSmsManager.sent.last().first.parts.joinToString("").contains("［テスト］"))
        assertEquals("［テスト］自動通報を送信しました", nm.getNotification(1003).extras.getString("android.title"))
    }

    @Test fun alertScreenCancelsAndSendsNow() {
        detectionOn()
        impact(3.5f)
        // Launches the alert screen with the intent SosApp actually started.
        var screen = ActivityScenario.launch<FallAlertActivity>(openedAlert())
        rule.onNodeWithText("あと15秒（15秒）で自動通報します").assertExists()
        rule.onNodeWithText("大丈夫です（送信しない）").performClick()
        // The screen's cancel button goes through the service as ACTION_CANCEL_ALERT, and the
        // screen then finishes.
        assertEquals(FallDetectService.ACTION_CANCEL_ALERT, shadowOf(app).peekNextStartedService().action)
        deliverStarts()
        rule.waitForIdle()
        assertTrue(finished(screen))
        screen.close()

        impact(3.5f)
        screen = ActivityScenario.launch(openedAlert())
        rule.onNodeWithText("すぐに通報").performClick()
        assertEquals(FallDetectService.ACTION_SEND_NOW, shadowOf(app).peekNextStartedService().action)
        deliverStarts()
        waitDone()
        rule.onNodeWithText("自動通報を送信しました").assertExists()
        // "閉じる" on the result returns FallMonitor to Idle and finishes the screen.
        rule.onNodeWithText("閉じる").performClick()
        rule.waitForIdle()
        assertEquals(FallState.Idle, FallMonitor.state.value)
        assertTrue(finished(screen))
    }

    /**
     * While calibrating, impacts are only recorded. The 5.0 G fall is listed as "#2" and marked
     * detected; the 2.0 G knock with no free fall is marked ignored. The advice names level 10 or
     * below until a record is picked; picking the 5.0 G record changes it to 5 or above.
     */
    @Test fun calibrationShowsImpactsAndSetsTheLevel() {
        detectionOn()
        settingsTab()
        rule.onNodeWithText("試し振り（検知の目安を見る・出張持ち歩きなどに便利）").performScrollTo().performClick()
        rule.waitForIdle()
        assertTrue(FallMonitor.calibrating)
        impact(5.0f)
        impact(2.0f, freeFall = false)
        rule.waitForIdle()
        assertEquals(FallState.Idle, FallMonitor.state.value)
        rule.onNode(hasText("#2  5.0G")).assertExists()
        rule.onNodeWithText("＝検出").assertExists()
        rule.onNodeWithText("≦無視").assertExists()
        rule.onNode(hasText("誤報を防ぐには **感度レベル「10 以下」**", substring = true)).assertExists()
        rule.onNode(hasText("選択した記録", substring = true)).performScrollTo()
        rule.onNodeWithText("#2  5.0G").performClick()
        rule.onNode(hasText("感度レベル **「5 以上」**", substring = true)).assertExists()

        // The level slider has no text, so it is found by its 1..10 range.
        rule.onNode(SemanticsMatcher("level slider") { it.config.getOrNull(ProgressBarRangeInfo)?.range == 1f..10f })
            .performSemanticsAction(SemanticsActions.SetProgress) { it(9f) }
        assertEquals(9, Repository(app).loadSettings().fallLevel)
        // A level change restarts the service with ACTION_START; nextStartedService takes that
        // start off the queue.
        assertEquals(FallDetectService.ACTION_START, shadowOf(app).nextStartedService.action)
        rule.onNodeWithText("保存・戻る").performClick()
        rule.waitForIdle()
        assertFalse(FallMonitor.calibrating)
        // The − and ＋ buttons each move the saved level by one: 9 to 8, then back to 9.
        rule.onNodeWithText("−").performScrollTo().performClick()
        assertEquals(8, Repository(app).loadSettings().fallLevel)
        rule.onNodeWithText("＋").performClick()
        assertEquals(9, Repository(app).loadSettings().fallLevel)
    }

    @Test fun countdownChoiceAndMessageAreSaved() {
        settingsTab()
        // Scrolling to the label below the countdown chips brings the chips into view.
        rule.onNodeWithText("検知の感度").performScrollTo() // just below the chips
        rule.onNodeWithText("30秒").performClick()
        assertEquals(30, Repository(app).loadSettings().fallCountdownSec)
        rule.onNodeWithText("通報メッセージ").performScrollTo().performTextReplacement("転んだかもしれません")
        assertEquals("転んだかもしれません", Repository(app).loadSettings().fallMessage)
        rule.onNodeWithText("文面を既定に戻す").performScrollTo().performClick()
        assertEquals(AppSettings.DEFAULT_FALL_MESSAGE, Repository(app).loadSettings().fallMessage)
    }

    @Test fun noAlertOrNoSendWhereTheRulesSayNot() {
        detectionOn()
        // 2.5 G without a free fall is not treated as a fall.
        impact(2.5f, freeFall = false)
        assertEquals(FallState.Idle, FallMonitor.state.value)
        // Calibrating is set directly, so even a 5.0 G fall must leave the state Idle.
        FallMonitor.calibrating = true
        impact(5.0f)
        FallMonitor.calibrating = false
        assertEquals(FallState.Idle, FallMonitor.state.value)

        // Removes the only contact, "a", from setUp.
        vm.deleteContact(vm.contacts.single())
        impact(3.5f)
        FallDetectService.sendNow(app)
        deliverStarts()
        val done = waitDone()
        // Done carries the no-contacts message and two false flags, and no SMS is recorded.
        assertEquals(FallState.Done(false, "連絡先が登録されていないため送信できませんでした", false), done)
        assertTrue(RecordingSmsManager.sent.isEmpty())
    }
}
