/*
 * An IOException that carries only a message, used for download failures.
 */
package rock.paper.scissors.download;

import java.io.IOException;

/**
 * Custom exception class for the Downloads
 */
public final class HttpStatusException extends IOException {
    public HttpStatusException(String errorMessage) {
        super(errorMessage);
    }
}
