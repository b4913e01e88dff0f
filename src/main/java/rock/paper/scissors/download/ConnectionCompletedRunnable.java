/*
 * Holds a probe's result so it can run later on another thread. It turns the result into one
 * handler message, keyed by the request's key so the receiver can tell which download it concerns.
 */
package rock.paper.scissors.download;

import android.os.Bundle;

import com.solvoza.mod.lib.ndownload.DownloadTask;

/**
 * Posts the length that a task's probe found to its handler as message 4.
 */
public final class ConnectionCompletedRunnable implements Runnable {
    public final DownloadTask task;
    public final long fileSize;
    public final int mode;

    public ConnectionCompletedRunnable(DownloadTask task, long fileSize, int mode) {
        this.task = task;
        this.fileSize = fileSize;
        this.mode = mode;
    }

    @Override
    public final void run() {
        // The bundle has "uniqueId" from task.request.getKey() and "fileSize" as a long. The cast
        // below needs task.delivery to be a DownloadHandler, or run throws ClassCastException.
        Bundle bundle = new Bundle();
        bundle.putString("uniqueId", task.request.getKey());
        bundle.putLong("fileSize", fileSize);
        ((DownloadHandler) task.delivery).sendMessage(DownloadHandler.createMessage(4, bundle));
    }
}
