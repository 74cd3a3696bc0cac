/*
 * Builds matching lists of remote keys and local file paths for one media upload, then passes both
 * to MediaUploader. When mediaKeys is non-empty, the video comes first, followed by three square
 * renditions of its cover. The audio file comes next, then three crops for each entry of
 * framePaths. keys and localPaths are always appended together, so index i of one describes index
 * i of the other. The object returned by upload is stored in store.putMediaTasks, and a
 * StoreNotifier built on a fresh flag handles the outcome.
 */
package app.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import channel.ResultChannel
import config.PathConfig
import image.ImageScaler
import kotlin.jvm.internal.Ref
import listener.StoreNotifier
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

internal class MediaThumbnailer(
    private val mediaKeys: Map<String, Any?>,
    private val store: OssPlugin,
    private val audioInfo: Map<String, Any?>,
    private val albumKey: String,
    private val framePaths: List<String>,
    private val tokenJson: Map<String, Any?>,
    private val callback: ResultChannel
) {
    suspend fun generate() {
        val keys = mutableListOf<String>()
        val localPaths = mutableListOf<String>()
        // sizes and dimensions pair by index: "large" is 1000 px, "medium" is 200 px and
        // "thumbnail" is 100 px.
        val sizes = listOf("large", "medium", "thumbnail")
        val dimensions = listOf(1000, 200, 100)

        if (mediaKeys.isNotEmpty()) {
            // These casts throw if an entry is absent or is not a String, so mediaKeys must hold
            // videoKey, coverKey, videoPath and coverPath whenever it is non-empty.
            val videoKey = mediaKeys["videoKey"] as String
            val coverKey = mediaKeys["coverKey"] as String
            keys.add(videoKey)
            localPaths.add(mediaKeys["videoPath"] as String)
            val coverPath = mediaKeys["coverPath"] as String

            for (i in sizes.indices) {
                val suffix = sizes[i]
                val dim = dimensions[i]
                // With coverKey "c" and suffix "medium", the file is written to basePath/c/medium
                // and queued under the key "c/medium".
                val dest = "${PathConfig.basePath}/$coverKey/$suffix"
                // Scale the cover into a dim x dim square and save it as PNG.
                val source = BitmapFactory.decodeFile(coverPath)
                val square = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888)
                // A null source rect draws the whole cover stretched into the square, so the
                // aspect ratio is not kept.
                Canvas(square).drawBitmap(
                    source,
                    null,
                    Rect(0, 0, dim, dim),
                    null
                )
                val buffer = ByteArrayOutputStream()
                square.compress(Bitmap.CompressFormat.PNG, 100, buffer)
                val file = File(dest)
                // Parent folders must exist before FileOutputStream opens the file.
                if (!file.parentFile.exists()) file.parentFile.mkdirs()
                // A size whose file could not be written is not queued, as with the frames below.
                try {
                    FileOutputStream(file).use {
                        it.write(buffer.toByteArray())
                        it.flush()
                    }
                    keys.add("$coverKey/$suffix")
                    localPaths.add(dest)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // The audio needs both audioKey and audioPath, since the two lists must stay the same
        // length.
        if (audioInfo.isNotEmpty()) {
            keys.add(audioInfo["audioKey"] as String)
            localPaths.add(audioInfo["audioPath"] as String)
        }

        // Remote folders use the frame index of framePaths, so frame 0 under
        // albumKey "d" gives key "d/0/large".
        if (albumKey.isNotEmpty() && framePaths.isNotEmpty()) {
            for (j in framePaths.indices) {
                val framePath = framePaths[j]
                for (i in sizes.indices) {
                    val folder = "$albumKey/$j"
                    val suffix = sizes[i]
                    val dim = dimensions[i]
                    val dest = "${PathConfig.basePath}/$folder/$suffix"
                    val file = File(dest)
                    if (!file.parentFile.exists()) file.parentFile.mkdirs()
                    // Only a non-null result from crop is queued, and that returned path is
                    // uploaded rather than dest.
                    ImageScaler.crop(framePath, dim.toDouble(), dim.toDouble(), 100, dest)?.let { out ->
                        keys.add("$folder/$suffix")
                        localPaths.add(out)
                    }
                }
            }
        }

        // The flag starts false and is shared with the StoreNotifier.
        val finished = Ref.BooleanRef()
        store.putMediaTasks = MediaUploader.create().upload(
            tokenJson,
            keys,
            localPaths,
            StoreNotifier(store, finished, callback, 2)
        )
    }
}
