package app.coroutine

import kotlin.coroutines.Continuation
import kotlinx.coroutines.DispatchedTask
import kotlinx.coroutines.MODE_CANCELLABLE
import kotlinx.coroutines.MODE_CANCELLABLE_REUSABLE
import kotlinx.coroutines.MODE_UNDISPATCHED
import kotlinx.coroutines.ThreadLocalEventLoop
import kotlinx.coroutines.internal.DispatchedContinuation
import kotlinx.coroutines.internal.NO_THREAD_ELEMENTS
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.safeDispatch
import kotlinx.coroutines.internal.safeIsDispatchNeeded
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.updateUndispatchedCompletion

internal fun <T> dispatch(
    task: DispatchedTask<T>,
    mode: Int,
) {
    val delegate = task.delegate
    val undispatched = (mode == MODE_UNDISPATCHED)
    // Dispatch only when the mode is not undispatched, the delegate is a DispatchedContinuation,
    // and the mode and the task's resume mode agree on cancellability. In every other case the
    // task resumes in place on the calling thread.
    if (!undispatched && delegate is DispatchedContinuation<*> && mode.isCancellableMode() == task.resumeMode.isCancellableMode()) {
        // Hand the task to the dispatcher when it asks for it, otherwise run it on the unconfined event loop
        val dispatcher = delegate.dispatcher
        val context = delegate.context
        if (dispatcher.safeIsDispatchNeeded(context)) {
            dispatcher.safeDispatch(context, task)
        } else {
            dispatchUnconfined(task)
        }
    } else {
        resumeWithResult(task, delegate, undispatched)
    }
}

internal fun Int.isReusableMode(): Boolean = this == MODE_CANCELLABLE_REUSABLE

/**
 * Reusable mode counts as cancellable as well, so the check at dispatch treats the two modes
 * alike.
 */
internal fun Int.isCancellableMode(): Boolean = this == MODE_CANCELLABLE || this == MODE_CANCELLABLE_REUSABLE

/**
 * Resumes [continuation] with the result held by [task]. When [useResume] is set, the continuation
 * is a [DispatchedContinuation] and its thread context is set up around the resume.
 */
internal fun <T> resumeWithResult(
    task: DispatchedTask<T>,
    continuation: Continuation<T>,
    useResume: Boolean,
) {
    // The state is taken once and then split into a failure or success Result.
    val state = task.takeState()
    val exception = task.getExceptionalResult(state)
    val result =
        if (exception != null) {
            Result.failure(exception)
        } else {
            Result.success(task.getSuccessfulResult<T>(state))
        }
    if (useResume) {
        val dispatched = continuation as DispatchedContinuation<T>
        // resume directly
        val delegate = dispatched.continuation
        val countOrElement = dispatched.countOrElement
        val context = delegate.context
        // When this returns NO_THREAD_ELEMENTS, no undispatched completion is looked up and the
        // restore below always runs.
        val oldValue = updateThreadContext(context, countOrElement)
        val undispatchedCompletion =
            if (oldValue !== NO_THREAD_ELEMENTS) delegate.updateUndispatchedCompletion(context, oldValue) else null
        try {
            delegate.resumeWith(result)
        } finally {
            // If an undispatched completion exists and clearThreadContext returns false, the
            // context is not restored here.
            if (undispatchedCompletion == null || undispatchedCompletion.clearThreadContext()) {
                restoreThreadContext(context, oldValue)
            }
        }
    } else {
        continuation.resumeWith(result)
    }
}

/**
 * Runs the task on the thread-local event loop without dispatching.
 */
private fun <T> dispatchUnconfined(task: DispatchedTask<T>) {
    val eventLoop = ThreadLocalEventLoop.eventLoop
    // A nested dispatch queues on the running loop instead of recursing, which keeps the stack
    // depth bounded.
    if (eventLoop.isUnconfinedLoopActive) {
        // When unconfined loop is active -- queue the task on it
        eventLoop.dispatchUnconfined(task)
    } else {
        // Was not active -- run event loop until all unconfined tasks are executed
        eventLoop.incrementUseCount(unconfined = true)
        // The use count is raised first so that nested dispatches during this run see the loop as
        // active.
        try {
            resumeWithResult(task, task.delegate, useResume = true)
            // This drains the tasks queued meanwhile and stops once processUnconfinedEvent returns
            // false. A Throwable from any of them goes to handleFatalException, not to the caller.
            while (eventLoop.processUnconfinedEvent()) {
                // break when all unconfined continuations where executed
            }
        } catch (e: Throwable) {
            /*
             * Report it as a fatal exception.
             */
            task.handleFatalException(e)
        } finally {
            // This is in finally so a throwing task cannot leave the loop marked active.
            eventLoop.decrementUseCount(unconfined = true)
        }
    }
}
