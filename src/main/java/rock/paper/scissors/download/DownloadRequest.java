/*
 * A mutable holder for one download's settings: source url, headers, destination, retry settings,
 * executor and callbacks.
 */
package rock.paper.scissors.download;

import java.util.HashMap;
import java.util.concurrent.Executor;

/**
 * Configuration for the Downloads
 */
public final class DownloadRequest {
    public String url;
    public DownloadListener config;
    public String contentType;
    public HashMap headers;
    public ConnectionFactory callback;
    public String destinationPath;
    public Analytics retryPolicy;
    public int retryCount;
    public Executor executor;
    public String fileName;

    public final String getRedirectedUrl() {
        // headers must be non-null. A download_redirected_url entry overrides url, and url is
        // returned only when that entry is absent.
        if (headers.containsKey("download_redirected_url")) {
            return (String)headers.get("download_redirected_url");
        } else {
            return url;
        }
    }

    public final String getContentType() {
        // Never returns null, so callers can use the content type without a null check.
        return contentType == null ? "" : contentType;
    }
}
