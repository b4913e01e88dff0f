/*
 * The download controller as DownloadQueue and the handlers see it.
 */
package rock.paper.scissors.download;

public interface ResourceCallback {
    void startDownloads();

    void onDownloadFinished();

    void updateProgress();
}
