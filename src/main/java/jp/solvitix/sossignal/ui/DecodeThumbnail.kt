/*
 * Decodes an image file downsampled into a Compose ImageBitmap, returning null on any failure.
 */
package jp.solvitix.sossignal.ui

import android.graphics.BitmapFactory

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import java.io.File

/** ファイルを 1/8 に間引いてデコードし、サムネイル用の ImageBitmap にする。失敗時は null。 */
internal suspend fun decodeThumbnail(file: File): ImageBitmap? = try {
    val options = BitmapFactory.Options().apply {
        // Each side shrinks by 8, so a 4000x3000 image decodes to 500x375.
        inSampleSize = 8
    }
    BitmapFactory.decodeFile(file.path, options)?.asImageBitmap()
} catch (e: Throwable) {
    null
}
