/*
 * An unchecked download exception with the usual message, message-and-cause and cause-only
 * constructors.
 */
package rock.paper.scissors.download;

public class DownloadRuntimeException extends RuntimeException {
    public DownloadRuntimeException(String message) {
        super(message);
    }

    public DownloadRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public DownloadRuntimeException(Throwable cause) {
        super(cause);
    }
}
