/*
 * Polls each zip's zip4j ProgressMonitor in queue order, every 100 ms while it is busy, and turns
 * its state into handler messages. The zips are waited for one at a time, so a later zip's
 * progress is seen only after the earlier ones finish. The first zip that does not succeed ends
 * the loop. Its error goes out as message 2, and the zips after it are not reported.
 */
package rock.paper.scissors.download;

import android.os.Bundle;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.progress.ProgressMonitor;

/**
 * Follows the queue's zips while they unpack in their own threads and tells the handler: 1 with
 * the overall percent, 4 with each zip that is done, 0 when all are done, 2 with an error.
 */
public final class DownloadScheduler extends Thread {
    public final DownloadQueue queue;
    public final DownloadHandler handler = new DownloadHandler();

    public DownloadScheduler(DownloadQueue queue) {
        this.queue = queue;
    }

    @Override
    public final void run() {
        try {
            int count = queue.tasks.size();
            for (int i = 0; i < count; i++) {
                ZipParameter item = queue.tasks.get(i);
                ProgressMonitor monitor = item.zipFile.getProgressMonitor();
                while (monitor.getState() == ProgressMonitor.State.BUSY) {
                    // Each zip is an equal share of the overall percent. With 4 zips, the second
                    // (i = 1) at 50 percent done gives (100 + 50) / 4 = 37.
                    sendProgress((i * 100 + monitor.getPercentDone()) / count);
                    Thread.sleep(100);
                }
                // Any result other than SUCCESS fails the whole run. The monitor's own exception
                // is rethrown when it has one, and a ZipException naming the file is thrown
                // otherwise.
                if (monitor.getResult() != ProgressMonitor.Result.SUCCESS) {
                    throw monitor.getException() != null ? monitor.getException()
                            : new ZipException("unzip of " + item.zipFile.getFile() + " did not finish");
                }
                Bundle data = new Bundle();
                data.putSerializable("zip_parameter", item);
                handler.sendMessage(DownloadHandler.createMessage(4, data));
                sendProgress((i + 1) * 100 / count);
            }
            handler.sendMessage(DownloadHandler.createMessage(0, null));
        } catch (Throwable e) {
            // The zip argument is null here, so the message carries only the error.
            reportError(null, e);
        }
    }

    public final void sendProgress(int percent) {
        Bundle data = new Bundle();
        data.putInt("progress", percent);
        handler.sendMessage(DownloadHandler.createMessage(1, data));
    }

    public final void reportError(ZipParameter item, Throwable e) {
        Bundle data = new Bundle();
        data.putSerializable("error", e);
        handler.sendMessage(DownloadHandler.createMessage(2, data));
    }
}
