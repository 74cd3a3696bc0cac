/*
 * Crops sourcePath into 500, 200 and 100 pixel squares at quality 90 and uploads them under
 * resourceId/large, resourceId/medium and resourceId/thumbnail. Any crop that returns null is
 * skipped, which keeps keys and localPaths aligned. The caller gets the upload's return value, and
 * a ResultNotifier with a fresh flag sends the outcome once through callback.
 */
package app.media

import channel.ResultChannel
import config.PathConfig
import image.ImageScaler
import kotlin.jvm.internal.Ref
import util.PathUtils

internal class ThumbnailFetcher(
    private val sourcePath: String,
    private val resourceId: String,
    private val tokenJson: Map<String, Any?>,
    private val callback: ResultChannel
) {
    suspend fun fetch(): Any? {
        val keys = mutableListOf<String>()
        val localPaths = mutableListOf<String>()
        val base = PathConfig.basePath
        // Local files sit directly in basePath, with the sanitized id joined to the size name
        // without a separator, while the remote key uses the raw resourceId and a slash.
        val crop500 = "$base/${PathUtils.sanitize(resourceId)}large"
        ImageScaler.crop(sourcePath, 500.0, 500.0, 90, crop500)?.let { out ->
            keys.add("$resourceId/large")
            localPaths.add(out)
        }
        val crop200 = "$base/${PathUtils.sanitize(resourceId)}medium"
        ImageScaler.crop(sourcePath, 200.0, 200.0, 90, crop200)?.let { out ->
            keys.add("$resourceId/medium")
            localPaths.add(out)
        }
        val crop100 = "$base/${PathUtils.sanitize(resourceId)}thumbnail"
        ImageScaler.crop(sourcePath, 100.0, 100.0, 90, crop100)?.let { out ->
            keys.add("$resourceId/thumbnail")
            localPaths.add(out)
        }
        val finished = Ref.BooleanRef()
        return MediaUploader.create().upload(tokenJson, keys, localPaths, ResultNotifier(finished, callback))
    }
}
