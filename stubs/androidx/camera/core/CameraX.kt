/*
 * Stand-in for CameraX (androidx.camera:camera-core), which no registry here serves; the camera is
 * a device that is not here. Only the members that PhotoCapturer calls. Cameras come from the
 * platform CameraManager by lens facing, and a bound ImageCapture "takes" a picture by writing a
 * plain frame as a JPEG at the requested size and quality, then calls back on the given executor.
 */
package androidx.camera.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import androidx.camera.core.resolutionselector.ResolutionSelector
import java.io.File
import java.util.concurrent.Executor

class CameraSelector private constructor(private val lensFacing: Int) {

    /** The id of the first platform camera that faces this way, or null. */
    internal fun cameraId(context: Context): String? {
        val cm = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        return cm.cameraIdList.firstOrNull {
            cm.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == lensFacing
        }
    }

    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(CameraCharacteristics.LENS_FACING_BACK)
        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector(CameraCharacteristics.LENS_FACING_FRONT)
    }
}

class ImageCaptureException(message: String, cause: Throwable? = null) : Exception(message, cause)

class ImageCapture private constructor(private val jpegQuality: Int, private val size: Size) {

    /** Set by ProcessCameraProvider.bindToLifecycle, cleared by unbindAll. */
    internal var cameraId: String? = null

    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        val camera = cameraId
        Thread {
            val error = if (camera == null) ImageCaptureException("not bound to a camera") else try {
                val frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
                frame.eraseColor(Color.DKGRAY)
                options.file.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, jpegQuality, it) }
                frame.recycle()
                null
            } catch (e: Exception) {
                ImageCaptureException("capture failed", e)
            }
            executor.execute {
                if (error == null) callback.onImageSaved(OutputFileResults()) else callback.onError(error)
            }
        }.start()
    }

    class Builder {
        private var jpegQuality = 95
        private var selector: ResolutionSelector? = null

        fun setCaptureMode(mode: Int) = this
        fun setFlashMode(mode: Int) = this
        fun setJpegQuality(quality: Int) = apply { jpegQuality = quality }
        fun setResolutionSelector(selector: ResolutionSelector) = apply { this.selector = selector }
        fun build() = ImageCapture(jpegQuality, selector?.resolutionStrategy?.boundSize ?: Size(640, 480))
    }

    class OutputFileOptions private constructor(internal val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    class OutputFileResults internal constructor()

    interface OnImageSavedCallback {
        fun onImageSaved(output: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    companion object {
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
        const val FLASH_MODE_AUTO = 0
    }
}
