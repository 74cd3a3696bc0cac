/*
 * One function that decodes the image, works out its size and hands the bitmap to PathUtils.save.
 */
package imaging

import android.graphics.BitmapFactory
import util.PathUtils
import kotlin.math.roundToInt

/**
 * The image at path scaled down to fit within maxWidth x maxHeight, keeping its proportions, written
 * at resultPath with that quality. Returns resultPath, or null when the image cannot be read.
 */
fun saveImage(path: String, maxWidth: Double, maxHeight: Double, quality: Int, resultPath: String): String? {
    val source = BitmapFactory.decodeFile(path) ?: return null
    // The 1.0 keeps small images from being enlarged. For example, 1000x800 fitted into 500x500
    // gives min(1, 0.5, 0.625) = 0.5, so the result is 500x400.
    val scale = minOf(1.0, maxWidth / source.width, maxHeight / source.height)
    val width = (source.width * scale).roundToInt()
    val height = (source.height * scale).roundToInt()
    return PathUtils.save(source, width, height, resultPath, quality)
}
