/*
 * Subclasses override the hooks and call execute once: onPreExecute runs on the calling thread,
 * doInBackground on a shared pool, and the result is posted back to the main looper for
 * onPostExecute.
 */
package helper;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a worker thread, then onPostExecute on the main thread, the way
 * AsyncTask did. A task runs once; it is FINISHED after onPostExecute, or at once when cancelled.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    public enum Status {
        PENDING, RUNNING, FINISHED
    }

    /**
     * Shared by every task and never shut down here; a cached pool adds threads as needed, so
     * tasks run side by side instead of queuing one behind another.
     */
    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the worker and main threads both read these flags.
     */
    public volatile Status status = Status.PENDING;
    public volatile boolean cancelled = false;

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onPostExecute(Result result) {
    }

    public void onProgressUpdate(Progress... values) {
    }

    public final Status getStatus() {
        return this.status;
    }

    /**
     * A cancelled task skips onPostExecute; one cancelled in onPreExecute never runs doInBackground.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        this.cancelled = true;
        // Only sets a flag: a doInBackground that is already running goes on to its end, and its
        // result is then dropped on the main thread.
        return this.status != Status.FINISHED;
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        if (this.status != Status.PENDING) {
            throw new IllegalStateException("A task can be executed only once");
        }

        this.status = Status.RUNNING;
        onPreExecute();
        if (this.cancelled) {
            this.status = Status.FINISHED;
            return this;
        }

        EXECUTOR.execute(() -> {
            final Result result = doInBackground(params);
            this.mainHandler.post(() -> {
                if (!this.cancelled) {
                    onPostExecute(result);
                }
                // FINISHED is set after onPostExecute, so getStatus called inside onPostExecute
                // still returns RUNNING.
                this.status = Status.FINISHED;
            });
        });
        return this;
    }
}
