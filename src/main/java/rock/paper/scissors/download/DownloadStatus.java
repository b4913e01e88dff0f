/*
 * The states that a download, or a single block of one, can report.
 */
package rock.paper.scissors.download;

    public enum DownloadStatus {
        COMPLETED,
        CANCELLED,
        PAUSED,
        AUTOPAUSED,
        WAITINGWIFI,
        DOWNLOADING,
        QUEUED,
        UNKNOWN;
    }
