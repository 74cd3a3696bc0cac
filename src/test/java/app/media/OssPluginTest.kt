/*
 * Tests OssPlugin end to end through the in-process channels. Uploads go to OssServer on a
 * loopback port and end up as files under stored/bucket/<key>, so the tests check stored contents
 * and sizes directly. attach wires the plugin and an event listener, and stop shuts the server and
 * deletes the folder. Each call uses a Reply whose value starts as the Reply itself, meaning no
 * answer yet. await runs the main looper because replies are posted there.
 */
package app.media

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import auth.AuthGate
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import oss.OssServer

@RunWith(RobolectricTestRunner::class)
class OssPluginTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own folder, and its own
     * server on a free port from port 0.
     */
    private val dir = Files.createTempDirectory("oss").toFile()
    private val stored = File(dir, "store")
    private val server = OssServer.start(0, stored)
    private val messenger = BinaryMessenger()
    private val plugin = OssPlugin()
    private val events = mutableListOf<Any?>()
    private val token = token("http://127.0.0.1:${server.address.port}")

    private fun token(endpoint: String) = mapOf(
        "accessKeyId" to "id", "accessKeySecret" to "secret", "securityToken" to "sts",
        "bucket" to "bucket", "endpoint" to endpoint
    )

    @Before
    fun attach() {
        val app = RuntimeEnvironment.getApplication() as Application
        plugin.onAttachedToEngine(FlutterPluginBinding(app, messenger))
        plugin.onAttachedToActivity(object : ActivityPluginBinding {})
        // Sending a sink on the event channel is how the in-process messenger starts listening;
        // every event the plugin sends is collected in events.
        messenger.send("axisera.tech/oss/oss_event", object : EventChannel.EventSink {
            override fun success(event: Any?) {
                events.add(event)
            }
        })
    }

    @After
    fun stop() {
        server.stop(0)
        dir.deleteRecursively()
    }

    private class Reply : MethodChannel.Result {
        /**
         * The Reply itself stands for no answer yet, because null is a real answer here, as
         * getResizedImage shows.
         */
        var value: Any? = this
        override fun success(result: Any?) { value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { value = "error" }
        override fun notImplemented() { value = "notImplemented" }
    }

    private fun send(method: String, arguments: Any?) =
        Reply().also { MethodChannel(messenger, "axisera.tech/oss").invokeMethod(method, arguments, it) }

    /** Runs the main looper, where replies are made, until the reply comes. */
    private fun await(reply: Reply): Any? {
        val deadline = System.currentTimeMillis() + 30_000
        // After 30 seconds the loop stops and returns the Reply itself, so the assertion that
        // compares it fails.
        while (reply.value === reply && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return reply.value
    }

    private fun call(method: String, arguments: Any?) = await(send(method, arguments))

    /**
     * A lossless PNG of a blank bitmap, so decoded sizes match exactly.
     */
    private fun png(width: Int, height: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    private fun image(name: String, width: Int, height: Int) = File(dir, name).apply { writeBytes(png(width, height)) }.path

    private fun text(name: String) = File(dir, name).apply { writeText(name) }.path

    /**
     * Reads back where OssServer stores an object: the bucket folder "bucket" from token, then the
     * key.
     */
    private fun storedSize(key: String) = BitmapFactory.decodeFile("$stored/bucket/$key").let { it.width to it.height }

    /**
     * Each square upload is checked at key/large, key/medium and key/thumbnail, in that order.
     */
    private fun squares(key: String) = listOf("large", "medium", "thumbnail").map { storedSize("$key/$it") }

    @Test
    fun putObjectStoresTheFileAndRepliesFalseWithoutOne() {
        assertEquals(true, call("putObject", mapOf("objectName" to "a/b.txt", "path" to text("b.txt"), "tokenJson" to token)))
        assertEquals("b.txt", File(stored, "bucket/a/b.txt").readText())
        // A local file that does not exist makes the put fail, so the reply is false.
        assertEquals(false, call("putObject", mapOf("objectName" to "c", "path" to "$dir/none", "tokenJson" to token)))
    }

    @Test
    fun signUrlGivesAUrlThatFetchesTheObject() {
        File(stored, "bucket/doc.txt").apply { parentFile!!.mkdirs() }.writeText("stored")
        val url = call("signUrl", mapOf("objectName" to "doc.txt", "tokenJson" to token, "expiredTimeInSeconds" to 60))
        assertEquals("stored", URL(url as String).readText())
        // An empty secret makes signing fail, so the Reply records "error".
        val bad = token + ("accessKeySecret" to "")
        assertEquals("error", call("signUrl", mapOf("objectName" to "doc.txt", "tokenJson" to bad, "expiredTimeInSeconds" to 60)))
    }

    @Test
    fun putImageUploadsTheImage() {
        assertEquals(true, call("putImage", mapOf("objectName" to "img", "imagePath" to image("i.png", 20, 10), "tokenJson" to token)))
        assertEquals(20 to 10, storedSize("img"))
    }

    @Test
    fun putImagesFitsEachIn500AndKeepsKeysWithTheirFiles() {
        // broken.png holds text and cannot be decoded; the test expects no object for its key and
        // true as the reply all the same.
        val files = listOf(image("wide.png", 1000, 800), text("broken.png"), image("small.png", 300, 200))
        val arguments = mapOf("objectKeys" to listOf("k/0", "k/1", "k/2"), "localFiles" to files, "tokenJson" to token)
        assertEquals(true, call("putImages", arguments))
        // 1000x800 is fitted within 500 at a factor of 0.5, giving 500x400, while 300x200 is
        // already inside and keeps its size.
        assertEquals(500 to 400, storedSize("k/0"))
        assertFalse(File(stored, "bucket/k/1").exists())
        assertEquals(300 to 200, storedSize("k/2"))
    }

    @Test
    fun putSquareBytesImageUploadsThreeSquares() {
        // The image goes in as PNG bytes made in memory, as a byte array from the channel.
        assertEquals(true, call("putSquareBytesImage", mapOf("objectName" to "sq", "bytes" to png(640, 320), "tokenJson" to token)))
        assertEquals(listOf(480 to 480, 160 to 160, 80 to 80), squares("sq"))
    }

    @Test
    fun cancelsStopTheKeptUploads() {
        // A server that takes connections and never answers keeps the uploads running.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { silent ->
            val hanging = token("http://127.0.0.1:${silent.localPort}")
            // send and not call, so these replies stay pending until the cancel calls below.
            val images = send("putImages", mapOf("objectKeys" to listOf("x"), "localFiles" to listOf(image("x.png", 8, 8)), "tokenJson" to hanging))
            val media = send("putMedia", mapOf(
                "video" to emptyMap<String, Any>(), "audio" to mapOf("audioKey" to "a", "audioPath" to text("a.mp3")),
                "albumKey" to "", "images" to emptyList<String>(), "tokenJson" to hanging
            ))
            // Runs the main looper until the plugin has kept the putMedia tasks, so there is
            // something to cancel.
            while (plugin.putMediaTasks.isEmpty()) shadowOf(Looper.getMainLooper()).idle()
            assertEquals(true, call("cancelPutObjects", null))
            assertEquals(true, call("cancelPutMedia", null))
            // After cancelling, both task lists are expected to be empty and both pending calls to
            // reply false.
            assertTrue(plugin.putObjectTasks.isEmpty() && plugin.putMediaTasks.isEmpty())
            assertEquals(false, await(images))
            assertEquals(false, await(media))
        }
    }

    @Test
    fun getResizedImageFitsTheImageOrRepliesNull() {
        val out = "$dir/out.jpg"
        val arguments = mapOf("imagePath" to image("r.png", 1200, 600), "imageSize" to 300, "outputPath" to out)
        assertEquals(out, call("getResizedImage", arguments))
        val bitmap = BitmapFactory.decodeFile(out)
        // imageSize bounds the longer side, so 1200x600 comes out as 300x150.
        assertEquals(300 to 150, bitmap.width to bitmap.height)
        assertNull(call("getResizedImage", arguments + ("imagePath" to text("r.txt"))))
    }

    @Test
    fun getImageUploadsThreeCroppedSquares() {
        val arguments = mapOf("imagePath" to image("g.png", 900, 600), "imageKey" to "user/1", "tokenJson" to token)
        assertEquals(true, call("getImage", arguments))
        // A 900x600 image is expected as squares of 500, 200 and 100.
        assertEquals(listOf(500 to 500, 200 to 200, 100 to 100), squares("user/1"))
    }

    @Test
    fun getVideoCoverSavesAFrameOrRepliesNull() {
        val video = text("v.mp4")
        // The shadow retriever gives this 64x36 frame at time 0 for v.mp4 only; w.mp4 has no
        // frame, so its call replies null.
        ShadowMediaMetadataRetriever.addFrame(video, 0, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888))
        val cover = "$dir/cover.jpg"
        assertEquals(cover, call("getVideoCover", mapOf("videoPath" to video, "coverPath" to cover)))
        assertEquals(64, BitmapFactory.decodeFile(cover).width)
        assertNull(call("getVideoCover", mapOf("videoPath" to text("w.mp4"), "coverPath" to "$dir/none.jpg")))
    }

    @Test
    fun putMediaStoresEverythingWithProgressOrRepliesFalse() {
        val video = mapOf("videoKey" to "m/v", "videoPath" to text("v.mp4"), "coverKey" to "m/c", "coverPath" to image("c.png", 40, 30))
        val arguments = mapOf(
            "video" to video, "audio" to mapOf("audioKey" to "m/a", "audioPath" to text("a.mp3")),
            "albumKey" to "m/album", "images" to listOf(image("f0.png", 300, 200), image("f1.png", 200, 300)), "tokenJson" to token
        )
        assertEquals(true, call("putMedia", arguments))
        assertEquals("v.mp4", File(stored, "bucket/m/v").readText())
        assertEquals("a.mp3", File(stored, "bucket/m/a").readText())
        // The cover and both album images, stored under albumKey/<index>, are all expected in the
        // same three sizes.
        val sizes = listOf(1000 to 1000, 200 to 200, 100 to 100)
        assertEquals(listOf(sizes, sizes, sizes), listOf(squares("m/c"), squares("m/album/0"), squares("m/album/1")))
        // Every progress event sent during putMedia is expected to carry type 2.
        assertTrue(events.isNotEmpty() && events.all { (it as Map<*, *>)["type"] == 2 })
        // Only videoPath changes, to a missing file, and that makes the whole call reply false.
        val missing = arguments + ("video" to video + ("videoPath" to "$dir/none.mp4"))
        assertEquals(false, call("putMedia", missing))
    }

    @Test
    fun repliesWhenItCannotServeTheCall() {
        assertEquals("notImplemented", call("unknown", null))
        AuthGate.context = null
        val arguments = mapOf("objectName" to "a", "path" to text("a"), "tokenJson" to token)
        // With the context cleared, putObject is expected to reply false and signUrl an empty
        // string.
        assertEquals(false, call("putObject", arguments))
        assertEquals("", call("signUrl", arguments))
    }
}
