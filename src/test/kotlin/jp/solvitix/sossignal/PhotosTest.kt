/*
 * Tests photo capture and stamping on Robolectric with native graphics. capture runs PhotoCapturer
 * on the main dispatcher while Host.loopUntil turns the main looper, and cameras come from
 * Host.addCamera. The stamp test writes a plain blue JPEG, stamps it, and checks the pixels and
 * the EXIF GPS tags.
 */
package jp.solvitix.sossignal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.camera2.CameraCharacteristics
import android.location.Location
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.ProcessLifecycleOwner
import java.io.File
import java.util.Date
import jp.solvitix.sossignal.core.MessageBuilder
import jp.solvitix.sossignal.core.PhotoCapturer
import jp.solvitix.sossignal.core.PhotoStamper
import jp.solvitix.sossignal.data.SosButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics makes bitmaps compress, decode and draw with real pixels, which the pixel checks
 * depend on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@OptIn(ExperimentalCoroutinesApi::class)
class PhotosTest {
    private fun capture(includeFront: Boolean): List<File> {
        // Started on Main, the capture only makes progress while loopUntil idles the main looper.
        // getCompleted needs the experimental coroutines opt-in.
        val photos = CoroutineScope(Dispatchers.Main).async {
            PhotoCapturer(Host.app).capture(ProcessLifecycleOwner.get(), includeFront)
        }
        Host.loopUntil { photos.isCompleted }
        return photos.getCompleted()
    }

    @Test fun captureTakesBackThenFront() {
        Host.addCamera("0", CameraCharacteristics.LENS_FACING_BACK)
        // With only a back camera, the front photo is skipped even when asked for. File names end
        // in "_back.jpg" or "_front.jpg".
        assertEquals(listOf("back"), capture(includeFront = true).map { it.name.substringAfterLast('_').removeSuffix(".jpg") })
        Host.addCamera("1", CameraCharacteristics.LENS_FACING_FRONT)
        val photos = capture(includeFront = true)
        assertEquals(listOf("back", "front"), photos.map { it.name.substringAfterLast('_').removeSuffix(".jpg") })
        val jpeg = BitmapFactory.decodeFile(photos[1].path)
        // The front photo decodes at 1920×1440.
        assertEquals(listOf(1920, 1440), listOf(jpeg.width, jpeg.height))
    }

    @Test fun stampBurnsTheLinesInAndWritesGpsToExif() {
        val file = File(Host.app.filesDir, "p.jpg")
        val plain = Bitmap.createBitmap(520, 390, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        file.outputStream().use { plain.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val loc = Location("gps").apply { latitude = 35.681236; longitude = 139.767125 }
        val lines = MessageBuilder.stampLines(SosButton(label = "急病", message = "", colorArgb = 0), loc, Date())

        PhotoStamper.stamp(file, lines, loc)

        val out = BitmapFactory.decodeFile(file.path)
        assertEquals(520, out.width)
        // A pixel near the top must stay blue, outside the stamped band.
        val top = out.getPixel(10, 10)
        // Samples the full-width row 50 px above the bottom edge, inside the band.
        val band = (0 until out.width).map { out.getPixel(it, out.height - 50) }
        assertTrue(Color.blue(top) > 200)
        // More than half of the 520 pixels, i.e. over 260, must have blue below 140, showing the
        // band was darkened.
        assertTrue("band darkened", band.count { Color.blue(it) < 140 } > out.width / 2)
        // Pixels with high red and green can only come from the drawn text, since the image was
        // pure blue.
        assertTrue("text drawn", band.any { Color.red(it) > 200 && Color.green(it) > 200 })
        val latLong = ExifInterface(file).latLong!!
        // The EXIF coordinates must match the fix to within 1e-5 degrees.
        assertEquals(35.681236, latLong[0], 1e-5)
        assertEquals(139.767125, latLong[1], 1e-5)
    }
}
