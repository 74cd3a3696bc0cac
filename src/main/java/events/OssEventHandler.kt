/*
 * Keeps the one current sink in plugin.eventSink, where StoreNotifier reads it; a later listen
 * replaces an earlier sink.
 */
package events

import app.media.OssPlugin
import io.flutter.plugin.common.EventChannel

/** Listening on the event channel gives the plugin its eventSink; cancelling takes it away. */
class OssEventHandler(private val plugin: OssPlugin) : EventChannel.StreamHandler {
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        plugin.eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        plugin.eventSink = null
    }
}
