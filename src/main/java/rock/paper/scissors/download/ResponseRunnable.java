/*
 * Holds a DownloadTask, a payload and an integer mode; run picks case 0 for mode 0 and the default
 * branch for any other value.
 */
package rock.paper.scissors.download;

import com.solvoza.mod.lib.ndownload.DownloadTask;

import java.net.HttpURLConnection;

public final class ResponseRunnable implements Runnable {
    public final DownloadTask downloader;
    public final Object payload;
    public final int mode;


    public ResponseRunnable(DownloadTask downloadTask, HttpURLConnection httpURLConnection, Object obj, int operation) {
        mode = operation;
        downloader = downloadTask;
        payload = obj;
    }

    @Override
    public final void run() {
        int op = mode;
        DownloadTask task = downloader;
        switch (op){
            case 0:
                String name = task.request.fileName;
                // Calling getClass on delivery throws NullPointerException when the task's
                // delivery is null, so run needs request and delivery set.
                task.delivery.getClass();
                break;
            default:
                String url = task.request.fileName;
                task.delivery.getClass();
                break;
        }

    }

}
