package jp.solvitix.sossignal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.util.Date
import jp.solvitix.sossignal.core.MessageBuilder
import jp.solvitix.sossignal.core.PhotoStamper
import jp.solvitix.sossignal.data.SosButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoStamperTest {
    @Test fun stampBurnsTheLinesInAndWritesGpsToExif() {
        val file = File(Host.app.filesDir, "p.jpg")
        val plain = Bitmap.createBitmap(520, 390, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        file.outputStream().use { plain.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val loc = Location("gps").apply { latitude = 35.681236; longitude = 139.767125 }
        val lines = MessageBuilder.stampLines(SosButton(label = "急病", message = "", colorArgb = 0), loc, Date())

        PhotoStamper.stamp(file, lines, loc)

        val out = BitmapFactory.decodeFile(file.path)
        assertEquals(520, out.width)
        val top = out.getPixel(10, 10)
        val band = (0 until out.width).map { out.getPixel(it, out.height - 50) }
        assertTrue(Color.blue(top) > 200)
        assertTrue("band darkened", band.count { Color.blue(it) < 140 } > out.width / 2)
        assertTrue("text drawn", band.any { Color.red(it) > 200 && Color.green(it) > 200 })
        val latLong = ExifInterface(file).latLong!!
        assertEquals(35.681236, latLong[0], 1e-5)
        assertEquals(139.767125, latLong[1], 1e-5)
    }
}
