/*
 * Wraps one Flutter Result: a value gives success, and an exception gives an error coded signUrl
 * with the exception's message.
 */
package app.media

import io.flutter.plugin.common.MethodChannel.Result

/** Replies a value, or an error when it could not be made. */
class ResultNotifierCallback<T>(private val result: Result) {
    fun success(value: T) = result.success(value)

    fun error(e: Exception) = result.error("signUrl", e.message, null)
}
