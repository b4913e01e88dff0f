package rock.paper.scissors.download;

import com.solvoza.mod.lib.ndownload.DownloadTask;

import java.util.TimerTask;

/**
 * A delayed retry of a task: mode 0 probes the url again after a connection error, any other mode
 * restarts the blocks that stopped on errors.
 */
public final class RetryTimerTask extends TimerTask {
    public final DownloadTask task;
    public final int mode;

    public RetryTimerTask(DownloadTask task, int mode) {
        this.task = task;
        this.mode = mode;
    }

    @Override
    public final void run() {
        if (mode == 0) {
            task.request.executor.execute(new ZeroLengthRunnable(task.request, task));
        } else {
            task.executor.execute(task::checkBlockStatusAndSetFinishedStatus);
        }
    }
}
