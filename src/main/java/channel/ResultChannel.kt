/*
 * send never replies at once; the reply runs only when the main looper handles the posted block,
 * so tests have to run that looper.
 */
package channel

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodChannel

/**
 * Answers one Flutter result. The OSS callbacks come on other threads, so the reply is posted to the
 * main thread, where Flutter replies are made.
 */
class ResultChannel(private val result: MethodChannel.Result) {
    fun send(value: Boolean) = post { result.success(value) }

    companion object {
        fun post(block: () -> Unit) {
            // Every call makes a new Handler on the main looper.
            Handler(Looper.getMainLooper()).post(block)
        }
    }
}
