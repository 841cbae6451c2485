package task;

import android.os.Handler;
import android.os.Looper;

/**
 * doInBackground runs on the executor's thread, then onPostExecute gets its result on the main
 * thread.
 */
public abstract class BackgroundTask<R> implements Runnable {

    protected abstract R doInBackground();

    protected void onPostExecute(R result) {
    }

    @Override
    public final void run() {
        final R result = doInBackground();
        new Handler(Looper.getMainLooper()).post(() -> onPostExecute(result));
    }
}
