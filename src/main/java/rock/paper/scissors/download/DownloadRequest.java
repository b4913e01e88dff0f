/*
 * A mutable holder for one download's settings: source url, key, headers, destination, thread
 * count, executor, connection factory, analytics client and the handler that takes its events.
 */
package rock.paper.scissors.download;

import java.util.HashMap;
import java.util.concurrent.Executor;

/**
 * Configuration for the Downloads
 */
public final class DownloadRequest {
    public String url;
    public DownloadListener delivery;
    public String key;
    public HashMap headers;
    public ConnectionFactory connectionFactory;
    public String destinationPath;
    public Analytics analytics;
    public int threadCount;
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

    public final String getKey() {
        // Never returns null, so callers can use the key without a null check.
        return key == null ? "" : key;
    }
}
