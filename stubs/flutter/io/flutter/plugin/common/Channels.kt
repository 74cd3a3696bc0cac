// Stand-in for the Flutter engine's channels: no registry here serves the engine's embedding. Messages stay
// in this process as objects, with no codec: the messenger hands each to the handler set for its channel.
package io.flutter.plugin.common

/**
 * Flutter's BinaryMessenger is an interface over ByteBuffers whose send returns nothing; here send
 * reports whether a handler took the message.
 */
class BinaryMessenger {
    private val handlers = HashMap<String, (Any?) -> Unit>()

    fun setMessageHandler(channel: String, handler: ((Any?) -> Unit)?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Returns false when no handler is set for the channel. */
    fun send(channel: String, message: Any?): Boolean = handlers[channel]?.invoke(message) != null
}

class MethodCall(val method: String, val arguments: Any?)

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let { { message ->
            val (call, result) = message as Pair<MethodCall, Result>
            // As the engine does, a handler that throws gets an error reply.
            try {
                handler.onMethodCall(call, result)
            } catch (e: RuntimeException) {
                result.error("error", e.toString(), null)
            }
        } })
    }

    fun invokeMethod(method: String, arguments: Any?, callback: Result) {
        if (!messenger.send(name, MethodCall(method, arguments) to callback)) callback.notImplemented()
    }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    /**
     * Only success here; Flutter's EventSink also has error and endOfStream.
     */
    interface EventSink {
        fun success(event: Any?)
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    /** A listener sends its EventSink on the channel to listen, and null to cancel. */
    fun setStreamHandler(handler: StreamHandler?) {
        messenger.setMessageHandler(name, handler?.let { { sink ->
            if (sink == null) handler.onCancel(null) else handler.onListen(null, sink as EventSink)
        } })
    }
}
