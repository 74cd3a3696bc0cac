/*
 * Makes an image exactly a given size by taking the largest centred part that has the target's
 * aspect ratio, then scaling that part through PathUtils.save.
 */
package image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import util.PathUtils
import kotlin.math.min
import kotlin.math.roundToInt

object ImageScaler {
    /**
     * The image at path scaled to cover width x height and cropped at its centre to exactly that size,
     * written at dest with that quality. Returns dest, or null when the image cannot be read.
     */
    fun crop(path: String, width: Double, height: Double, quality: Int, dest: String): String? {
        val source = BitmapFactory.decodeFile(path) ?: return null
        // The largest centred part of the source that has the target's proportions.
        val scale = min(source.width / width, source.height / height)
        // A 900x600 source with a 500x500 target gives scale min(1.8, 1.2) = 1.2, so a 600x600
        // part starting at x 150, y 0 is cut out and then scaled to 500x500.
        val cropWidth = (width * scale).roundToInt()
        val cropHeight = (height * scale).roundToInt()
        val part = Bitmap.createBitmap(
            source, (source.width - cropWidth) / 2, (source.height - cropHeight) / 2, cropWidth, cropHeight
        )
        return PathUtils.save(part, width.roundToInt(), height.roundToInt(), dest, quality)
    }
}
