/*
 * Takes up to two still photos without a preview, first from the back camera and then, if asked,
 * from the front one, and saves them as JPEG files in an app-private folder. capture switches to
 * the main thread and waits for the camera provider through awaitProvider. For each camera it then
 * binds a new ImageCapture to the given lifecycle owner, waits briefly, and waits for takePicture
 * under a timeout. Each round unbinds everything first, and the finally block unbinds again on
 * exit, including on cancellation.
 */
package jp.solvitix.sossignal.core

import android.content.Context
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 緊急時の写真撮影。背面→前面の順に1枚ずつ取得する。プレビューは表示せず、
 * 保存先は filesDir/sos_photos/。
 *
 * 失敗（カメラ無し・バインド不可・撮影失敗・タイムアウト）は該当カメラのぶんを
 * スキップする。本クラスは権限を確認しない。
 */
class PhotoCapturer(private val context: Context) {

    /**
     * Calls mkdirs each time and ignores its result, so an existing folder is simply returned.
     */
    fun photoDir(): File = File(context.filesDir, "sos_photos").apply { mkdirs() }

    /**
     * 背面→前面の順に1枚ずつ撮影し、成功したファイルだけを返す（失敗はスキップ）。
     * [includeFront] で前面も撮る指定のとき、端末に前面カメラが無ければ背面だけになる。
     */
    suspend fun capture(owner: LifecycleOwner, includeFront: Boolean): List<File> =
        withContext(Dispatchers.Main) {
            // This call is outside the try and runCatching blocks, so a provider failure is thrown
            // to the caller of capture instead of giving an empty list.
            val provider = awaitProvider()
            // Both photos of one call share this second-precision stamp and differ only by tag, so
            // two calls within the same second produce the same file names.
            val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.JAPAN).format(Date())
            val selectors = buildList {
                add(CameraSelector.DEFAULT_BACK_CAMERA to "back")
                if (includeFront) add(CameraSelector.DEFAULT_FRONT_CAMERA to "front")
            }
            buildList {
                try {
                    for ((selector, tag) in selectors) {
                        // If hasCamera throws, that camera is treated as missing and skipped.
                        if (runCatching { provider.hasCamera(selector) }.getOrDefault(false)) {
                            val imageCapture = ImageCapture.Builder()
                                // 遅延の少なさを優先する。
                                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                                .setFlashMode(ImageCapture.FLASH_MODE_AUTO)
                                .setJpegQuality(85)
                                // 4:3 の 1920x1440 を目安にし、無ければ低い側から近いものを選ぶ。
                                .setResolutionSelector(
                                    ResolutionSelector.Builder()
                                        .setResolutionStrategy(
                                            ResolutionStrategy(
                                                Size(1920, 1440),
                                                ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER,
                                            )
                                        )
                                        .build()
                                )
                                .build()

                            val bound = runCatching {
                                // Unbinding first releases the back camera from the previous round
                                // before the front one is bound, so only one camera is ever bound
                                // at a time.
                                provider.unbindAll()
                                provider.bindToLifecycle(owner, selector, imageCapture)
                            }.isSuccess
                            if (bound) {
                                // バインド後、撮影前に少し待つ。
                                delay(1200)

                                val file = File(photoDir(), "sos_${stamp}_${tag}.jpg")
                                // 10 秒以内に保存できなければこの写真は諦めてスキップする。
                                val saved = withTimeoutOrNull(10_000) {
                                    // On timeout the pending takePicture coroutine is cancelled,
                                    // and errors are turned into null, so saved is null in both
                                    // cases.
                                    runCatching { takePicture(imageCapture, file) }.getOrNull()
                                }
                                if (saved != null) add(saved)
                            }
                        }
                    }
                } finally {
                    // Runs on normal exit and on cancellation, so the camera is not left bound to
                    // the owner.
                    runCatching { provider.unbindAll() }
                }
            }
        }

    /**
     * Turns the provider future into a suspend call; the listener runs on the main executor, and
     * any failure from get is rethrown to the waiting coroutine.
     */
    private suspend fun awaitProvider(): ProcessCameraProvider =
        suspendCancellableCoroutine { cont ->
            val future = ProcessCameraProvider.getInstance(context)
            future.addListener({
                try {
                    cont.resume(future.get())
                } catch (e: Exception) {
                    cont.resumeWithException(e)
                }
            }, ContextCompat.getMainExecutor(context))
        }

    /**
     * Resumes with the same file it was given. The isActive checks make a late callback after
     * cancellation or timeout do nothing.
     */
    private suspend fun takePicture(capture: ImageCapture, file: File): File =
        suspendCancellableCoroutine { cont ->
            capture.takePicture(
                ImageCapture.OutputFileOptions.Builder(file).build(),
                ContextCompat.getMainExecutor(context),
                object : ImageCapture.OnImageSavedCallback {
                    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                        if (cont.isActive) cont.resume(file)
                    }
                    override fun onError(exception: ImageCaptureException) {
                        if (cont.isActive) cont.resumeWithException(exception)
                    }
                },
            )
        }
}
