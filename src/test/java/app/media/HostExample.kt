/*
 * Wires OssPlugin to the in-process messenger, attaches it and listens on its event channel. It
 * then reads -Dcalls as JSON values taken in pairs, a method name followed by its arguments. Each
 * call is sent on the method channel, and the main looper is run until a reply arrives, since
 * replies are posted there. Arguments pass through dart first so that they look as the Dart codec
 * would deliver them.
 */
package app.media

import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host example: it does the Flutter engine's part for OssPlugin and no more, and prints each event and
 * the reply to each call of -Dcalls (a method name, then its arguments as JSON). Out of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val messenger = BinaryMessenger()
        val plugin = OssPlugin()
        plugin.onAttachedToEngine(FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger))
        plugin.onAttachedToActivity(object : ActivityPluginBinding {})
        messenger.send("axisera.tech/oss/oss_event", object : EventChannel.EventSink {
            override fun success(event: Any?) = println("event: $event")
        })
        // With no property set, the tokener gets an empty input and the loop below ends at once.
        val calls = JSONTokener(System.getProperty("calls", ""))
        // nextClean returns the zero char at the end of input, which ends the loop; back()
        // un-reads the char it looked at so that nextValue sees it.
        while (calls.nextClean() != '\u0000') {
            calls.back()
            val method = calls.nextValue() as String
            // null means no answer yet; whichever Result method is called sets it.
            var reply: String? = null
            MethodChannel(messenger, "axisera.tech/oss").invokeMethod(method, dart(calls.nextValue()), object : MethodChannel.Result {
                override fun success(result: Any?) { reply = "$method replied: $result" }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "$method failed: $errorMessage" }
                override fun notImplemented() { reply = "$method is not implemented" }
            })
            // Runs the main looper, with short sleeps, until one of the Result methods has set
            // reply.
            while (reply == null) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
            println(reply)
        }
    }

    /** JSON as the Dart codec hands it on: a map, a list, an Int or a Long, and a list of numbers as bytes. */
    private fun dart(json: Any?): Any? = when (json) {
        is JSONObject -> json.keys().asSequence().associateWith { dart(json.get(it)) }
        is JSONArray -> {
            val items = (0 until json.length()).map { dart(json.get(it)) }
            // A non-empty array of numbers becomes bytes, each cut down by toByte, so [1, 300]
            // gives 1 and 44; an empty array stays a list.
            if (items.isNotEmpty() && items.all { it is Number }) ByteArray(items.size) { (items[it] as Number).toByte() } else items
        }
        // JSONObject.NULL marks a JSON null and becomes Kotlin null.
        JSONObject.NULL -> null
        else -> json
    }
}
