/*
 * Burns caller-supplied text lines into a JPEG on disk and overwrites the file in place. The image
 * is decoded, rotated upright, given a translucent black band with white bold text along the
 * bottom, and re-encoded at quality 85. The file is then reopened to add GPS and a description
 * tag. Each intermediate bitmap is recycled once its replacement exists.
 */
package jp.solvitix.sossignal.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import android.location.Location
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream

/**
 * 撮影した写真に渡された複数行の文字列を焼き込む。
 *
 * JPEGを一度デコードしてキャンバスへ文字を描き、上書き保存する。
 * カメラ画像はEXIFの向き情報だけを持つことが多いので先に正立へ補正し、
 * 保存し直した後にGPSと説明をEXIFへ埋め込む。
 */
object PhotoStamper {

    fun stamp(file: File, lines: List<String>, location: Location?) {
        // 0) EXIFの向きを読む（読めなければ0度として扱う）
        val rotation = runCatching {
            ExifInterface(file).rotationDegrees
        }.getOrDefault(0)

        // If decoding fails, the file is left untouched and nothing is stamped.
        val src = BitmapFactory.decodeFile(file.path) ?: return

        // 0b) 向きを物理的に焼き直して正立させる（以後すべて正立座標で描く）
        val upright: Bitmap = if (rotation != 0) {
            val m = Matrix().apply { postRotate(rotation.toFloat()) }
            val r = Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
            // createBitmap may hand back the source itself, so the source is recycled only when a
            // new bitmap was produced.
            if (r != src) src.recycle()
            r
        } else src

        // 1) ミュータブルなビットマップ上に下部へ帯を描く
        val bmp = if (upright.isMutable) upright else {
            upright.copy(Bitmap.Config.ARGB_8888, true).also { upright.recycle() }
        }
        val canvas = Canvas(bmp)

        // Sizes scale with image width. For a 2600-pixel-wide photo, textSize is 100, pad 60 and
        // lineH 135. Three lines give a 525-pixel band whose first baseline sits 365 pixels above
        // the bottom. With no lines, the band is still drawn, 2 × pad tall.
        val textSize = bmp.width / 26f
        val pad = textSize * 0.6f
        val lineH = textSize * 1.35f
        val boxH = lines.size * lineH + pad * 2

        // 下部の半透明帯（背景の明るさに依らず読めるように黒で薄く）
        val bg = Paint().apply { color = Color.argb(170, 0, 0, 0) }
        canvas.drawRect(
            0f, bmp.height - boxH, bmp.width.toFloat(), bmp.height.toFloat(), bg
        )

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            this.textSize = textSize
            typeface = Typeface.DEFAULT_BOLD
        }
        lines.forEachIndexed { i, s ->
            val y = bmp.height - boxH + pad + textSize + i * lineH
            canvas.drawText(s, pad, y, paint)
        }

        // 2) 上書き保存
        FileOutputStream(file).use { out ->
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
        }
        bmp.recycle()

        // 3) 再エンコードでEXIFは失われるため、GPSと説明を書き直す。
        //    向きは焼き込み済みなので向きタグは付けない。失敗しても無視する。
        runCatching {
            val exif = ExifInterface(file)
            if (location != null) exif.setGpsInfo(location)
            exif.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, "SOS")
            exif.saveAttributes()
        }
    }
}
