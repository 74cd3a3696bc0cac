/*
 * One global, mutable slot with no locking; isReady only checks that context is not null.
 */
package auth

import android.content.Context

/**
 * Holds the application context that the plugin hands on when it attaches; the OSS client and the
 * folders are made from it, so the upload calls wait for it.
 */
object AuthGate {
    var context: Context? = null

    fun isReady(): Boolean = context != null
}
