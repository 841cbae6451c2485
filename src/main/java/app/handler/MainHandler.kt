/*
 * Builds a coroutine dispatcher on the Android main looper from an asynchronous Handler, whose
 * messages are not held back by sync barriers. createHandler picks how to get that Handler by
 * platform level, and mainDispatcher is computed once, when the object is first used.
 */
package app.handler

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

object MainHandler {
    /** Android Main-thread dispatcher, or null when it could not be created. */
    val mainDispatcher: HandlerDispatcher? =
        try {
            createHandler(
                Looper.getMainLooper(),
                true,
            ).asCoroutineDispatcher()
        } catch (e: Throwable) {
            // Any throwable, including reflection errors that createHandler lets through, leaves
            // the dispatcher null instead of failing initialisation, so callers must check for
            // null.
            null
        }

    @Volatile
    private var choreographer: Choreographer? = null


    /** Creates a Handler for [looper]; an asynchronous one when [async] is set. */
    fun createHandler(
        looper: Looper,
        async: Boolean,
    ): Handler =
        if (async) {
            // From API 28 the static Handler.createAsync is available; it is reached by
            // reflection, hence the cast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Handler::class
                    .java
                    .getDeclaredMethod("createAsync", Looper::class.java)
                    .invoke(null, looper) as Handler
            } else {
                // Below API 28 the constructor with an async flag is tried; only
                // NoSuchMethodException falls back to a plain synchronous Handler.
                try {
                    Handler::class
                        .java
                        .getDeclaredConstructor(
                            Looper::class.java,
                            Handler.Callback::class.java,
                            Boolean::class.java,
                        ).newInstance(looper, null, true)
                } catch (ignored: NoSuchMethodException) {
                    Handler(looper)
                }
            }
        } else {
            Handler(looper)
        }
}
