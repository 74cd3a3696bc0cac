package app.media

import channel.ResultChannel
import io.flutter.plugin.common.MethodChannel.Result
import kotlin.jvm.internal.Ref

/** The calls whose outcome a ResultNotifier replies. */
internal enum class Event { PUT_OBJECT, PUT_OBJECTS, PUT_IMAGES }

/**
 * The caller supplies the flag, so everything sharing one BooleanRef reports a single outcome
 * between them.
 */
internal class ResultNotifier(
    private val flag: Ref.BooleanRef,
    private val callback: ResultChannel
) : ProgressListener {

    /** Replies the outcome of one call to its result, with a flag of its own. */
    constructor(result: Result, event: Event) : this(Ref.BooleanRef(), ResultChannel(result))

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
