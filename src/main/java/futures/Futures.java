/*
 * Attaches success and failure callbacks to listenable futures and reads the result of a future
 * already known to be done. addCallback wraps the callback in CallbackRunnable and registers it
 * with the future on the given executor. When it runs, it fetches the value with getDone and
 * routes it to onSuccess or onFailure.
 */
package futures;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import base.Preconditions;

public abstract class Futures extends FuturesBase {
    public static void addCallback(
            final ListenableFuture future,
            final FutureCallback callback,
            Executor executor) {
        Preconditions.checkNotNull(callback);
        Runnable callbackListener = new CallbackRunnable(future, callback);
        future.addListener(callbackListener, executor);
    }

    /**
     * Fails the preconditions check when called on an unfinished future, so it does not wait for a
     * result.
     */
    public static Object getDone(Future future) throws ExecutionException {
        Preconditions.checkState(future.isDone(), "Future was expected to be done: %s", future);
        return Uninterruptibles.getUninterruptibly(future);
    }

    private static final class CallbackRunnable implements Runnable {
        final Future future;
        final FutureCallback callback;

        CallbackRunnable(Future future, FutureCallback callback) {
            this.future = future;
            this.callback = callback;
        }

        @Override
        public void run() {
            Object value;
            try {
                value = Futures.getDone(future);
            } catch (ExecutionException e) {
                callback.onFailure(e.getCause());
                return;
            } catch (RuntimeException | Error e) {
                callback.onFailure(e);
                return;
            }
            callback.onSuccess(value);
        }

        @Override
        public String toString() {
            return base.MoreObjects.toStringHelper(this).addValue(callback).toString();
        }
    }
}
