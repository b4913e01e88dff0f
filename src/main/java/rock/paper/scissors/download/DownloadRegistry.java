package rock.paper.scissors.download;

import com.solvoza.mod.lib.ndownload.DownloadTask;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The running download tasks by key.
 */
public final class DownloadRegistry {
    public final ConcurrentHashMap<String, DownloadTask> tasks = new ConcurrentHashMap<>();
}
