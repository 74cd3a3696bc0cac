package app.media

import channel.ResultChannel
import kotlin.jvm.internal.Ref

/**
 * The caller supplies the flag, so everything sharing one BooleanRef reports a single outcome
 * between them.
 */
internal class ResultNotifier(
    private val flag: Ref.BooleanRef,
    private val callback: ResultChannel
) : ProgressListener {

    // Only the first outcome is reported; later calls are ignored.
    override fun notifyTrue() {
        if (!flag.element) {
            flag.element = true
            callback.send(true)
        }
    }

    /**
     * Progress is deliberately ignored; only the final outcome is sent.
     */
    override fun onProgress(current: Long, total: Long) {
    }

    override fun notifyFalse() {
        if (!flag.element) {
            flag.element = true
            callback.send(false)
        }
    }
}
