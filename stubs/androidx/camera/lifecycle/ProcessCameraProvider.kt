/*
 * Stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle, not served here):
 * only the members that PhotoCapturer calls. Cameras are the platform CameraManager's, found by
 * lens facing; binding hands the camera to the ImageCapture. Its future is concurrent-futures'.
 */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor(private val context: Context) {

    private val bound = mutableListOf<ImageCapture>()

    fun hasCamera(selector: CameraSelector): Boolean = selector.cameraId(context) != null

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: ImageCapture) {
        val id = selector.cameraId(context) ?: throw IllegalArgumentException("no camera for $selector")
        useCases.forEach { it.cameraId = id; bound += it }
    }

    fun unbindAll() {
        bound.forEach { it.cameraId = null }
        bound.clear()
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            CallbackToFutureAdapter.getFuture { it.set(ProcessCameraProvider(context.applicationContext)) }
    }
}
