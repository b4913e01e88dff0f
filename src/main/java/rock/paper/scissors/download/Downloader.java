/*
 * Base for a downloader holding a request object and an executor; subclasses implement download.
 */
package rock.paper.scissors.download;

import java.util.concurrent.ExecutorService;

public abstract class Downloader {
    public Object downloadRequest;
    public ExecutorService executor;

    public abstract void download(Object request, Object downloadRequest) throws DownloadError;
}
