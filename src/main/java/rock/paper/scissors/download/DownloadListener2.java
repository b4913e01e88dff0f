/*
 * The download controller as DownloadQueue and the handlers see it.
 */
package rock.paper.scissors.download;

public interface DownloadListener2 {
    void startDownloads();

    void onDownloadFinished();

    void updateProgress();
}
