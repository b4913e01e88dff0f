/*
 * Holds an error code and cause so they can be delivered later as one handler message, keyed by
 * the request's key.
 */
package rock.paper.scissors.download;

import android.os.Bundle;

import com.solvoza.mod.lib.ndownload.DownloadTask;

/**
 * Posts a task's error to its handler as message 0, a DownloadException with the code and cause.
 */
public final class ErrorNotifyRunnable implements Runnable {
    public final DownloadTask task;
    public final int errorCode;
    public final Exception cause;

    public ErrorNotifyRunnable(DownloadTask task, int errorCode, Exception cause) {
        this.task = task;
        this.errorCode = errorCode;
        this.cause = cause;
    }

    @Override
    public final void run() {
        Bundle bundle = new Bundle();
        bundle.putString("uniqueId", task.request.getKey());
        // The code and cause are wrapped together in a DownloadException and stored as a
        // Serializable under "error". The cast below needs task.delivery to be a DownloadHandler.
        bundle.putSerializable("error", new DownloadException(errorCode, cause));
        ((DownloadHandler) task.delivery).sendMessage(DownloadHandler.createMessage(0, bundle));
    }
}
