/*
 * Writes bitmaps as JPEG files and turns object keys into flat file names.
 */
package util

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

object PathUtils {
    /** Writes the bitmap scaled to width x height at path as a JPEG, and returns path. */
    fun save(bitmap: Bitmap, width: Int, height: Int, path: String, quality: Int = 90): String {
        // Makes any missing parent folders first, because FileOutputStream cannot create them.
        File(path).parentFile?.mkdirs()
        FileOutputStream(path).use {
            // The scaled copy is what gets compressed, so width and height set the saved size;
            // true turns on filtering for the resize.
            Bitmap.createScaledBitmap(bitmap, width, height, true).compress(Bitmap.CompressFormat.JPEG, quality, it)
        }
        return path
    }

    /** One flat file name for a key that holds "/". */
    fun sanitize(id: String): String = id.replace('/', '_')
}
