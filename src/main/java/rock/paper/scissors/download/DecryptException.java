/*
 * Three constructors pass a message, a cause or both straight to DownloadRuntimeException.
 */
package rock.paper.scissors.download;

public final class DecryptException extends DownloadRuntimeException {
    public DecryptException(String message) {
        super(message);
    }

    public DecryptException(String message, Throwable cause) {
        super(message, cause);
    }

    public DecryptException(Throwable cause) {
        super(cause);
    }
}
