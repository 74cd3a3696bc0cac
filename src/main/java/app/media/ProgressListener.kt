/*
 * MediaUploader.upload calls these from the OSS SDK's threads, and StoreNotifier implements them.
 */
package app.media

/** Told of an upload's progress, then of its one outcome. */
interface ProgressListener {
    fun notifyTrue()
    fun notifyFalse()
    fun onProgress(current: Long, total: Long)
}
