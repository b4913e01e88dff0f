/*
 * Bundles per-session objects, namely queue, progress, listeners and stats, with resumable, cancel
 * and cache-file state.
 */
package rock.paper.scissors.download;

import java.io.File;
import java.util.ArrayList;

public final class SessionState implements Cloneable {
    public ProgressTracker progress;
    public TaskQueue queue;
    public boolean resumable;
    public ListenerList listeners;
    public DownloadStats stats;
    public File cacheFile;
    public boolean cancelled;

    public SessionState() {
        new ArrayList<>();
        new ArrayList<>();
        queue = new TaskQueue();
        progress = new ProgressTracker();
        listeners = new ListenerList();
        stats = new DownloadStats();
        // resumable starts false and cacheFile null, as field defaults.
        cancelled = false;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        // Object.clone copies fields shallowly, so a clone shares its queue, tracker, listeners
        // and stats with the original.
        return super.clone();
    }
}
