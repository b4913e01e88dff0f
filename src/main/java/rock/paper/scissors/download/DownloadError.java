/*
 * A checked exception carrying only a message, thrown by Decryptor and Downloader.
 */
package rock.paper.scissors.download;

public final class DownloadError extends Exception {
    public DownloadError(String message) {
        super(message);
    }
}
