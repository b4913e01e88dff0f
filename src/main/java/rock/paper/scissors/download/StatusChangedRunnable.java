/*
 * Holds a task and its new status until run posts them to the task's handler as one keyed message.
 */
package rock.paper.scissors.download;

import android.os.Bundle;

import com.solvoza.mod.lib.ndownload.DownloadTask;

/**
 * Posts a task's new status to its handler as message 5.
 */
public final class StatusChangedRunnable implements Runnable {
    public final DownloadTask task;
    public final DownloadStatus status;

    public StatusChangedRunnable(DownloadTask task, DownloadStatus status) {
        this.task = task;
        this.status = status;
    }

    @Override
    public final void run() {
        Bundle bundle = new Bundle();
        bundle.putString("uniqueId", task.request.getKey());
        // The status is sent as its ordinal, so reordering the DownloadStatus constants changes
        // the number sent for each status.
        bundle.putInt("downloadStatus", status.ordinal());
        ((DownloadHandler) task.delivery).sendMessage(DownloadHandler.createMessage(5, bundle));
    }
}
