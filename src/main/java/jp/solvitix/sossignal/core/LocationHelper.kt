package jp.solvitix.sossignal.core

import android.annotation.SuppressLint
import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 端末の位置情報（LocationManager）と住所の逆引き（Geocoder）。本クラスは権限を確認しない。
 */
class LocationHelper(private val context: Context) {

    private val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun isLocationEnabled(): Boolean = LocationManagerCompat.isLocationEnabled(lm)

    /**
     * [timeoutMs] 以内の現在地（GPS、使えなければネットワーク）。取れなければ最新の既知の位置、
     * それも無ければ null。
     */
    @SuppressLint("MissingPermission")
    suspend fun getLocation(timeoutMs: Long): Location? {
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }
        val current = provider?.let { p ->
            withTimeoutOrNull(timeoutMs) {
                suspendCancellableCoroutine<Location?> { cont ->
                    val signal = CancellationSignal()
                    cont.invokeOnCancellation { signal.cancel() }
                    LocationManagerCompat.getCurrentLocation(
                        lm, p, signal, ContextCompat.getMainExecutor(context)
                    ) { if (cont.isActive) cont.resume(it) }
                }
            }
        }
        return current ?: lm.getProviders(true)
            .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
    }

    /** 緯度経度から日本語の住所1行。見つからないときや失敗時は null。 */
    @Suppress("DEPRECATION")
    fun reverseGeocode(lat: Double, lon: Double): String? = runCatching {
        Geocoder(context, Locale.JAPAN).getFromLocation(lat, lon, 1)
            ?.firstOrNull()?.getAddressLine(0)?.ifBlank { null }
    }.getOrNull()
}
