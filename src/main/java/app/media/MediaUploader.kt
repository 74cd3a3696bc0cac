/*
 * Uploads local files to OSS and signs object URLs, building a new OSSClient from the token map on
 * every call. Each call reads endpoint, bucket and the three STS credential strings from
 * tokenJson, and a missing or non-String value makes the cast throw. upload starts every put at
 * once and shares one callback and one AtomicInteger across them, so the listener hears true only
 * after the last success. It returns the running tasks so a caller can cancel them. putImage in
 * the companion uses the SDK's blocking put instead, and get returns one shared instance while
 * create makes a new one.
 */
package app.media

import auth.AuthGate
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import java.util.concurrent.atomic.AtomicInteger

/** Stores files in OSS with the STS token, bucket and endpoint that tokenJson carries. */
class MediaUploader {
    fun signUrl(
        tokenJson: Map<String, Any?>,
        objectKey: String,
        expiredTimeInSeconds: Int,
        callback: ResultNotifierCallback<String>
    ) {
        try {
            // Only ClientException is turned into an error reply; a cast failure from a bad token
            // map escapes signUrl.
            val url = client(tokenJson).presignConstrainedObjectURL(
                bucket(tokenJson), objectKey, expiredTimeInSeconds.toLong()
            )
            callback.success(url)
        } catch (e: ClientException) {
            callback.error(e)
        }
    }

    fun putObject(objectKey: String, path: String, tokenJson: Map<String, Any?>, callback: ProgressListener) =
        upload(tokenJson, listOf(objectKey), listOf(path), callback)

    fun putImages(tokenJson: Map<String, Any?>, keys: List<String>, paths: List<String>, callback: ProgressListener) =
        upload(tokenJson, keys, paths, callback)

    /**
     * Uploads paths[i] as keys[i], all at once. The listener hears each object's progress, then true once
     * every object is stored (at once when there is none), or false at the first failure.
     */
    fun upload(
        tokenJson: Map<String, Any?>,
        keys: List<String>,
        paths: List<String>,
        listener: ProgressListener
    ): ArrayList<OSSAsyncTask<PutObjectResult>?> {
        // With no paths no OSS callback would ever fire, so true is reported here, before the
        // client is even built, and the loop below starts nothing.
        if (paths.isEmpty()) listener.notifyTrue()
        val oss = client(tokenJson)
        // Counts the puts still running; only the success that brings it to 0 reports true, so
        // with 3 paths that is the third success.
        val left = AtomicInteger(paths.size)
        // The OSS callbacks come on several threads; the listener hears them one at a time.
        val callback = object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
            override fun onSuccess(request: PutObjectRequest, result: PutObjectResult) {
                // notifyTrue and notifyFalse are run under the listener's lock, so two threads
                // never report at the same time.
                if (left.decrementAndGet() == 0) synchronized(listener) { listener.notifyTrue() }
            }

            override fun onFailure(request: PutObjectRequest, client: ClientException?, service: ServiceException?) {
                // A failure never counts left down, so after any failure left cannot reach 0 and
                // true is never reported; each further failure calls notifyFalse again.
                synchronized(listener) { listener.notifyFalse() }
            }
        }
        // keys is read at the same index as paths, so it needs at least as many entries as paths,
        // and any extra keys are ignored.
        return paths.indices.mapTo(ArrayList()) { i ->
            val request = PutObjectRequest(bucket(tokenJson), keys[i], paths[i])
            // Progress goes to the listener on the SDK's thread without the lock, per object and
            // not summed over the batch.
            request.setProgressCallback { _, current, total -> listener.onProgress(current, total) }
            oss.asyncPutObject(request, callback)
        }
    }

    companion object {
        /**
         * get hands out this one instance, while create makes a new one on each call.
         */
        private val shared = MediaUploader()

        fun get() = shared

        fun create() = MediaUploader()

        /** Uploads the file at imagePath as objectKey and waits: true when it is stored. */
        fun putImage(objectKey: String, imagePath: String, tokenJson: Map<String, Any?>): Boolean =
            try {
                // The blocking putObject holds the calling thread until OSS answers, and any
                // exception, including a bad token map, gives false.
                client(tokenJson).putObject(PutObjectRequest(bucket(tokenJson), objectKey, imagePath))
                true
            } catch (e: Exception) {
                false
            }

        /**
         * Throws when the bucket is missing or is not a String.
         */
        private fun bucket(tokenJson: Map<String, Any?>) = tokenJson["bucket"] as String

        /**
         * A new client is built on every call from AuthGate.context and the token's endpoint and
         * STS credentials.
         */
        private fun client(tokenJson: Map<String, Any?>) = OSSClient(
            AuthGate.context,
            tokenJson["endpoint"] as String,
            OSSStsTokenCredentialProvider(
                tokenJson["accessKeyId"] as String,
                tokenJson["accessKeySecret"] as String,
                tokenJson["securityToken"] as String
            )
        )
    }
}
