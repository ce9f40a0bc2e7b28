package jp.solvitix.sossignal

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.Address
import android.location.Geocoder
import android.os.Binder
import android.os.Looper
import android.telephony.SmsManager
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.android.internal.telephony.ISms
import java.time.Duration
import java.util.Locale
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowSmsManager

/** The host's part in the tests: the device services that Robolectric's shadows play. */
object Host {
    val app: Context get() = ApplicationProvider.getApplicationContext()

    /** SmsManager works once an `isms` service is there. */
    fun installSms() {
        ShadowServiceManager.addBinderService("isms", ISms::class.java, object : ISms.Default() {
            val b = Binder()
            override fun asBinder() = b
            override fun getPreferredSmsSubscription() = 1
        })
        RecordingSmsManager.sent.clear()
    }

    fun addCamera(id: String, facing: Int) {
        val c = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera(id, c)
    }

    /** Runs the main looper on, with real time for work on other threads, until [done]. */
    fun loopUntil(seconds: Int = 60, done: () -> Boolean) {
        repeat(seconds * 10) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        check(done()) { "not reached in $seconds s" }
    }

    /** Answers each SMS sent so far and not yet answered, as the radio would. */
    fun answerSms(resultFor: (String) -> Int = { Activity.RESULT_OK }) {
        RecordingSmsManager.sent.filter { it.second.not() }.forEach { (p, _) ->
            p.sentIntents.forEach { it.send(app, resultFor(p.destinationAddress), null) }
        }
        RecordingSmsManager.sent.replaceAll { it.first to true }
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * Each test has a new Application, but AndroidViewModelFactory keeps the first one it saw and
 * would hand it to every later SosViewModel: forget it before the activity starts.
 */
class FreshApp : ExternalResource() {
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}

/** Keeps every SMS, not only the last one, with whether it was answered. */
@Implements(SmsManager::class)
class RecordingSmsManager : ShadowSmsManager() {
    @Implementation
    override fun sendMultipartTextMessage(
        destinationAddress: String?, scAddress: String?, parts: ArrayList<String>?,
        sentIntents: ArrayList<PendingIntent>?, deliveryIntents: ArrayList<PendingIntent>?,
    ) {
        super.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents)
        sent += lastSentMultipartTextMessageParams to false
    }

    companion object {
        val sent = mutableListOf<Pair<TextMultipartParams, Boolean>>()
    }
}

/** Serves every Geocoder the app makes with one Japanese address. */
@Implements(Geocoder::class)
class JapanGeocoder {
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        listOf(Address(Locale.JAPAN).apply { setAddressLine(0, ADDRESS); this.latitude = latitude; this.longitude = longitude })

    companion object {
        const val ADDRESS = "東京都千代田区丸の内1丁目"
    }
}
