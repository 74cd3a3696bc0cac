// Stand-in for the Flutter engine's activity hooks: no registry here serves the engine's embedding.
package io.flutter.embedding.engine.plugins.activity

/**
 * Empty here, while Flutter's binding also gives the activity and listener hooks.
 */
interface ActivityPluginBinding

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}
