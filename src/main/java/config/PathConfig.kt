/*
 * Each read of a path calls mkdirs again and needs AuthGate.context to be set, or the !! throws.
 */
package config

import auth.AuthGate
import java.io.File

/** Folders under the app's cache folder, made when first asked for. */
object PathConfig {
    val basePath: String get() = folder("oss_media")
    val thumbnailImagePath: String get() = folder("oss_thumbnails")

    private fun folder(name: String) = File(AuthGate.context!!.cacheDir, name).apply { mkdirs() }.path
}
