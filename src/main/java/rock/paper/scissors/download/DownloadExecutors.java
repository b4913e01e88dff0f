package rock.paper.scissors.download;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One thread on which the tasks' bookkeeping and callbacks run in order.
 */
public abstract class DownloadExecutors {
    public static final ExecutorService pool = Executors.newSingleThreadExecutor();
}
