/*
 * Only onProgress is written here; notifyTrue and notifyFalse come from the ResultNotifier that is
 * built from flag and callback.
 */
package listener

import app.media.OssPlugin
import app.media.ProgressListener
import app.media.ResultNotifier
import channel.ResultChannel
import kotlin.jvm.internal.Ref

/**
 * Reports one outcome through flag and callback as ResultNotifier does, and sends the upload's progress
 * to the plugin's event stream on the main thread, with type as the event's type.
 */
internal class StoreNotifier(
    private val store: OssPlugin,
    flag: Ref.BooleanRef,
    callback: ResultChannel,
    private val type: Int
) : ProgressListener by ResultNotifier(flag, callback) {

    override fun onProgress(current: Long, total: Long) {
        // Progress comes in on OSS threads, so each event is posted to the main looper; with no
        // listener, eventSink is null and the event is dropped.
        ResultChannel.post {
            store.eventSink?.success(mapOf("type" to type, "current" to current, "total" to total))
        }
    }
}
