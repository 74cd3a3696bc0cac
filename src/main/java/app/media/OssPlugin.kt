/*
 * Exposes media operations to a Flutter host over a method channel: signing object URLs, uploading
 * files, images and media bundles, resizing and fetching images, and saving a video's first frame
 * as a cover. onMethodCall picks a branch by method name, casts the needed values out of the
 * argument map and hands the work to MediaUploader or to the private helpers at the bottom. The
 * signUrl, putObject, putImage, putMedia, putSquareBytesImage and putImages branches first check
 * AuthGate and reply with an empty string or false if it is not ready. Slow work runs on
 * Dispatchers.IO inside coroutines launched on Main. The channels are only registered when an
 * activity attaches, using the engine binding saved in onAttachedToEngine, so engine attach must
 * happen first.
 */
package app.media

import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import auth.AuthGate
import channel.ResultChannel
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask
import com.alibaba.sdk.android.oss.model.PutObjectResult
import config.PathConfig
import events.OssEventHandler
import imaging.saveImage
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import util.PathUtils

class OssPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    var methodChannel: MethodChannel? = null
    var pluginBinding: FlutterPlugin.FlutterPluginBinding? = null
    var eventSink: EventChannel.EventSink? = null

    /**
     * Replaced by the task list that putImages returns in the "putImages" branch; cancelPutObjects
     * cancels each non-null entry and then empties it.
     */
    var putObjectTasks: ArrayList<OSSAsyncTask<PutObjectResult>?> = ArrayList()
    /**
     * This class never adds to this list itself; it is only emptied by cancelPutMedia, and the
     * plugin instance is handed to MediaThumbnailer in putMedia.
     */
    var putMediaTasks: ArrayList<OSSAsyncTask<PutObjectResult>?> = ArrayList()
    /**
     * Each branch casts its arguments directly, so a missing or wrongly typed entry makes the cast
     * throw instead of producing an error reply.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when {
            call.method == "signUrl" -> {
                // When not ready, the reply is an empty string in place of a signed URL, not an
                // error.
                if (!AuthGate.isReady()) {
                    result.success("")
                    return
                }
                val arguments = call.arguments as Map<String, Any>
                val objectKey = arguments["objectName"] as String
                val tokenJson = arguments["tokenJson"] as Map<String, Any>
                val expiredTimeInSeconds = arguments["expiredTimeInSeconds"] as Int
                val oss = MediaUploader.get()
                // No reply is sent in this branch; it is left to the callback built around result
                // once signUrl calls it.
                val callback = ResultNotifierCallback<String>(result)
                oss.signUrl(tokenJson, objectKey, expiredTimeInSeconds, callback)
            }

            call.method == "putObject" -> {
                if (!AuthGate.isReady()) {
                    result.success(false)
                    return
                }
                val arguments = call.arguments as Map<String, Any>
                val objectKey = arguments["objectName"] as String
                val path = arguments["path"] as String
                val tokenJson = arguments["tokenJson"] as Map<String, Any>
                val oss = MediaUploader.get()
                val callback = ResultNotifier(result, Event.PUT_OBJECT)
                oss.putObject(
                    objectKey,
                    path,
                    tokenJson,
                    callback
                )
            }

            call.method == "putImage" -> {
                if (!AuthGate.isReady()) {
                    result.success(false)
                    return
                }
                val arguments = call.arguments as Map<String, Any>
                val objectKey = arguments["objectName"] as String
                val imagePath = arguments["imagePath"] as String
                val tokenJson = arguments["tokenJson"] as Map<String, Any>
                // The upload runs on IO, and the coroutine then resumes on Main to reply with
                // whatever putImage returned.
                GlobalScope.launch(Dispatchers.Main) {
                    val putObjectResult =
                        withContext(Dispatchers.IO) {
                            MediaUploader.putImage(
                                objectKey,
                                imagePath,
                                tokenJson
                            )
                        }
                    result.success(putObjectResult)
                }
            }

            call.method == "getResizedImage" -> {
                val arguments = call.arguments as Map<*, *>
                val imagePath = arguments["imagePath"] as String
                val imageSize = arguments["imageSize"] as Int
                val outputPath = arguments["outputPath"] as String
                // Unlike the upload branches, resizing, getImage and getVideoCover run without an
                // AuthGate check.
                GlobalScope.launch(Dispatchers.Main) { resizeImage(imagePath,imageSize,outputPath,result) }
            }

            call.method == "getImage" -> {
                val arguments = call.arguments as Map<String, Any>
                val imagePath = arguments["imagePath"] as String
                val imageKey = arguments["imageKey"] as String
                val tokenJson = arguments["tokenJson"] as Map<String, Any>
                GlobalScope.launch(Dispatchers.Main) { getImage(imagePath, imageKey, tokenJson, result) }
            }

            call.method == "getVideoCover" -> {
                // Replies coverPath, or null when the video gives no frame.
                val arguments = call.arguments as Map<String, Any>
                val videoPath = arguments["videoPath"] as String
                val coverPath = arguments["coverPath"] as String
                GlobalScope.launch(Dispatchers.Main) {
                    // saveVideoCover runs on IO; its path or null is sent back from Main.
                    result.success(withContext(Dispatchers.IO) { saveVideoCover(videoPath, coverPath) })
                }
            }

            call.method == "putMedia" -> {
                if (!AuthGate.isReady()) {
                    result.success(false)
                    return
                }
                val arguments = call.arguments as Map<String, Any>
                val video = arguments["video"] as Map<*, *>
                val audio = arguments["audio"] as Map<*, *>
                val albumKey = arguments["albumKey"] as String
                val images = arguments["images"] as List<String>
                val tokenJson = arguments["tokenJson"] as Map<String, Any>
                GlobalScope.launch(Dispatchers.Main) {
                    putMedia(
                        video,
                        this@OssPlugin,
                        audio,
                        albumKey,
                        images,
                        tokenJson,
                        result
                    )
                }
            }

            call.method == "cancelPutObjects" -> {
                // Null entries are skipped by the safe call; the list is then cleared so a later
                // cancel finds nothing.
                for (task in putObjectTasks) task?.cancel()
                putObjectTasks.clear()
                result.success(true)
            }

            call.method == "putSquareBytesImage" -> {
                if (!AuthGate.isReady()) {
                    result.success(false)
                    return
                }
                val arguments = call.arguments as Map<String, Any>
                val objectKey = arguments["objectName"] as String
                val imageBytes = arguments["bytes"] as ByteArray
                val tokenJson = arguments["tokenJson"] as Map<String, Any>
                val image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                val keys = arrayListOf<String>()
                val paths = arrayListOf<String>()
                // The three sizes are written to fixed file names under thumbnailImagePath, so
                // each call overwrites the previous call's files.
                val thumbnailImagePath = PathConfig.thumbnailImagePath
                PathUtils.save(
                    image, 480, 480,
                    "$thumbnailImagePath/large"
                )
                // Keys and paths are added in matching order: for objectKey "u1", key "u1/large"
                // uploads the file at thumbnailImagePath/large, and likewise for medium and
                // thumbnail.
                keys.add("$objectKey/large")
                paths.add("$thumbnailImagePath/large")

                PathUtils.save(image, 160, 160, "$thumbnailImagePath/medium")
                keys.add("$objectKey/medium")
                paths.add("$thumbnailImagePath/medium")

                PathUtils.save(image, 80, 80, "$thumbnailImagePath/thumbnail")
                keys.add("$objectKey/thumbnail")
                paths.add("$thumbnailImagePath/thumbnail")

                val oss = MediaUploader.get()
                // The tasks putImages returns here are not kept, so cancelPutObjects cannot cancel
                // this upload.
                val callback = ResultNotifier(result, Event.PUT_OBJECTS)
                oss.putImages(
                    tokenJson, keys, paths,
                    callback
                )
            }

            call.method == "putImages" -> {
                if (!AuthGate.isReady()) {
                    result.success(false)
                    return
                }
                val arguments = call.arguments as Map<String, Any>
                val objectKeys = arguments["objectKeys"] as List<String>
                val localFiles = arguments["localFiles"] as List<String>
                val tokenJson = arguments["tokenJson"] as Map<String, Any>

                val keys = arrayListOf<String>()
                val paths = arrayListOf<String>()
                // Loops over localFiles, so objectKeys must have at least as many entries; with i
                // = 1 and key "k" the output path is thumbnailImagePath/k/image1.
                for (i in localFiles.indices) {
                    val key = objectKeys[i]
                    val localFile = localFiles[i]
                    val resultPath = "${PathConfig.thumbnailImagePath}/$key/image$i"
                    val folder = File(resultPath).parentFile
                    // parentFile can be null for a path with no parent, and the safe call then
                    // skips mkdirs; mkdirs also creates any missing intermediate folders.
                    if (folder?.exists() == false) folder.mkdirs()
                    // The image is re-saved with a maximum width and height of 500 and quality 90
                    // before upload.
                    val path = saveImage(localFile, maxWidth = 500.0, maxHeight = 500.0, quality = 90, resultPath)
                    // Only files for which saveImage returned a path are added, each with its key,
                    // so keys[i] uploads paths[i].
                    if (path != null) {
                        keys.add(key)
                        paths.add(path)
                    }
                }
                val oss = MediaUploader.get()
                val callback = ResultNotifier(result, Event.PUT_IMAGES)
                // Assigning the new list drops the earlier one, so tasks from a previous putImages
                // call can no longer be cancelled through cancelPutObjects.
                putObjectTasks = oss.putImages(
                    tokenJson, keys, paths,
                    callback
                )
            }

            call.method == "cancelPutMedia" -> {
                for (task in putMediaTasks) task?.cancel()
                putMediaTasks.clear()
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // pluginBinding holds the engine binding from onAttachedToEngine, which runs before
        // activity attach; if it is null here, the !! throws.
        val context = pluginBinding!!.applicationContext
        val messenger = pluginBinding!!.binaryMessenger
        AuthGate.context = context
        // A new method channel is created on every attach, including reattach after a
        // configuration change.
        methodChannel = MethodChannel(messenger, "axisera.tech/oss")
        methodChannel!!.setMethodCallHandler(this)
        val ossEventChannel = EventChannel(messenger, "axisera.tech/oss/oss_event")
        // The event handler is given this plugin instance, the same one that serves the method
        // calls.
        ossEventChannel.setStreamHandler(OssEventHandler(this))
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // Reattaching repeats the full registration, which replaces the method channel created
        // earlier.
        onAttachedToActivity(binding)
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        pluginBinding = binding
    }

    override fun onDetachedFromActivity() {
        // Activity detach only drops the method channel; pluginBinding stays set until
        // onDetachedFromEngine.
        onDetachedFromActivityForConfigChanges()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        pluginBinding = null
    }

    override fun onDetachedFromActivityForConfigChanges() {
        methodChannel!!.setMethodCallHandler(null)
        methodChannel = null
    }
}

/**
 * imageSize is used as both the maximum width and height, so 300 becomes a 300.0 by 300.0 bound;
 * the reply is saveImage's return value, sent after resuming on Main.
 */
private suspend fun resizeImage(imagePath: String, imageSize: Int, outputPath: String, result: Result) {
    val size = imageSize.toDouble()
    result.success(withContext(Dispatchers.IO) { saveImage(imagePath, size, size, 90, outputPath) })
}

private suspend fun getImage(imagePath: String, imageKey: String, tokenJson: Map<String, Any>, result: Result) {
    // This function sends no reply itself; ThumbnailFetcher replies through the ResultChannel
    // wrapping result, and the call returns once fetch returns.
    withContext(Dispatchers.IO) { ThumbnailFetcher(imagePath, imageKey, tokenJson, ResultChannel(result)).fetch() }
}

private suspend fun putMedia(
    video: Map<*, *>,
    plugin: OssPlugin,
    audio: Map<*, *>,
    albumKey: String,
    images: List<String>,
    tokenJson: Map<String, Any>,
    result: Result
) {
    // The maps are cast to Map<String, Any?> without checking their contents; generation runs on
    // IO and the reply goes through ResultChannel.
    withContext(Dispatchers.IO) {
        MediaThumbnailer(
            video as Map<String, Any?>, plugin, audio as Map<String, Any?>, albumKey, images, tokenJson,
            ResultChannel(result)
        ).generate()
    }
}

private fun saveVideoCover(videoPath: String, coverPath: String): String? {
    // The retriever is released in finally, so it is freed whether the frame is saved, missing, or
    // setDataSource throws; any exception still reaches the launching coroutine.
    val retriever = MediaMetadataRetriever()
    try {
        retriever.setDataSource(videoPath)
        // Takes the frame at time 0; a null frame ends the function with null, which the
        // getVideoCover branch sends as its reply.
        val frame = retriever.getFrameAtTime(0) ?: return null
        // The cover is saved at the frame's own width and height, so no scaling happens here.
        return PathUtils.save(frame, frame.width, frame.height, coverPath)
    } finally {
        retriever.release()
    }
}
