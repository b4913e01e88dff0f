/*
 * Tracks one download request from its first connection to completion. The constructor resumes a
 * stored DownloadEntry from DownloadDatabase or creates a new one. onConnectionCompleted then
 * splits the file into byte-range blocks, inserts the entry as a row and hands work to the
 * executor. Block and connection errors either schedule a RetryTimerTask or auto-pause the task
 * and post an error. checkTask and updateStatus turn per-block results into one task state and
 * keep a "start,end" period string for elapsed time. On completion the task leaves the registry,
 * deletes its row, sets destroy and cancels its timer.
 */
package com.solvoza.mod.lib.ndownload;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import com.google.gson.Gson;
import rock.paper.scissors.download.BlockDownloader;
import rock.paper.scissors.download.DownloadDatabase;
import rock.paper.scissors.download.DownloadExecutors;
import rock.paper.scissors.download.DownloadListener;
import rock.paper.scissors.download.DownloadLog;
import rock.paper.scissors.download.DownloadRegistry;
import rock.paper.scissors.download.DownloadRegistryHolder;
import rock.paper.scissors.download.DownloadRequest;
import rock.paper.scissors.download.DownloadStatus;
import rock.paper.scissors.download.ErrorCodes;
import rock.paper.scissors.download.ErrorNotifyRunnable;
import rock.paper.scissors.download.ConnectionCompletedRunnable;
import rock.paper.scissors.download.RetryTimerTask;
import rock.paper.scissors.download.StatusChangedRunnable;

public final class DownloadTask {
    public final DownloadRequest request;
    public final ExecutorService executor;
    public final DownloadListener delivery;

    /**
     * Persisted record for this task; field changes reach storage only through saveToDatabase or
     * the insert in onConnectionCompleted.
     */
    public DownloadEntry entry;
    //线程总数
    public final int threadCount;
    /**
     * Starts as the 50 MiB threshold that onConnectionCompleted compares the file size against,
     * and is then replaced by the real per-block length.
     */
    public long mBlockLength = 50 * 1024 * 1024;//50MB
    /**
     * Bound for every loop over entry.blockCompletions; taken from the stored entry, then
     * recomputed once the file size is known.
     */
    public int mBlockCount;
    public BlockDownloader[] mBlockDownloadArray;
    /**
     * Indexed by taskId; checkAndRetryDownloadErrorBlock and updateStatus both scan it to decide
     * task-wide behaviour.
     */
    public DownloadStatus[] mBlockDownloadStatusArray;
    /**
     * Boxed so that null means no error yet for that slot; checkTask skips nulls when summing.
     */
    public Integer[] mBlockErrorCountArray;
    /**
     * Retries for connection error codes 9 and 10; capped at 5 and reset to 0 when the task pauses
     * on a connection error.
     */
    public int mThreadConnectionErrorCount = 0;
    /**
     * Created lazily and shared by both retry paths; cancelled during self-destroy.
     */
    public Timer mTaskErrorCheckTimer = null;
    /**
     * Raised each time every block is out of DOWNLOADING and QUEUED; from 3 on, the next block
     * error pauses the task.
     */
    public int mTaskErrorCount = 0;
    //BLOCK是否在使用中
    public Boolean[] mBlockInUseArray;

    /**
     * Time of the last completion check, used to throttle checkTask.
     */
    public long mLastUpdateDownloadedTime = 0;
    /**
     * Only ever set to true here; once set it stops retries and makes updateStatus return
     * immediately.
     */
    public boolean userPause = false;
    public volatile DownloadStatus state = DownloadStatus.UNKNOWN;
    /**
     * Request for a completion check on a later checkTask call.
     */
    public volatile boolean mNeedUpdate = false;
    public volatile boolean destroy = false;
    /**
     * Last stopTime given to updateEndPeriod; 0 means no period has been written by this task yet.
     */
    public long endPeriodTime;

    public long isSupportRangeValue;
    public long mDownloadedLength;
    public long mDownloadStartTime;

    public DownloadTask(DownloadRequest request) {
        this.request = request;
        this.executor = DownloadExecutors.pool;
        this.delivery = request.delivery;

        // A stored entry means a resumed download, so its URL overrides the request's URL.
        entry = DownloadDatabase.instance.findEntry(request.getKey());
        if (entry == null) {
            entry = DownloadEntry.obtain(request.getKey(), request.getRedirectedUrl());
        } else {
            request.url = entry.url;
        }
        mBlockCount = entry.blockCount;
        // A positive stored thread count wins, so a resumed task keeps the split it was started
        // with.
        threadCount = entry.downloadThreadSize > 0 ? entry.downloadThreadSize : request.threadCount;
    }

    /**
     * Stops at the first block whose completion is missing or false and queues a TaskRunnable in
     * mode 0. Only when all mBlockCount blocks are true does it report COMPLETED, which also
     * happens at once when mBlockCount is 0.
     */
    public final void checkBlockStatusAndSetFinishedStatus() {
        for (int i = 0; i < mBlockCount; i++) {
            Boolean blockCompleted = entry.blockCompletions.get(i);
            if (blockCompleted == null || !blockCompleted) {
                DownloadExecutors.pool.execute(new TaskRunnable(this, 0));
                return;
            }
        }
        updateStatus(DownloadStatus.COMPLETED);
    }

    /**
     * Adds the stored period's end minus start to downloadElapsedTime. Example: "1000,4000" with a
     * total of 5000 gives 8000. With addRecord the period restarts as "now,now", so the next sync
     * counts only later time. Without it the period is cleared so it is not added twice. With no
     * period, nothing changes.
     */
    public final void syncElapsedTime(boolean addRecord) {
        DownloadLog.d(request, "sync elapsed time");
        long totalElapsedTime = entry.downloadElapsedTime;
        String lastDownloadPeriod = entry.lastDownloadPeriod;

        if (lastDownloadPeriod != null) {
            String[] elapsedTimeFields = lastDownloadPeriod.split(",");
            long periodStart = Long.parseLong(elapsedTimeFields[0]);
            long lastElapsedTime = Long.parseLong(elapsedTimeFields[1]) - periodStart;
            totalElapsedTime += lastElapsedTime;
            DownloadLog.d(request, "sync elapsed time, the elapsed time for this period is " + lastElapsedTime + "ms");
            DownloadLog.d(request, "sync elapsed time, the total elapsed time is " + totalElapsedTime + "ms");
            entry.downloadElapsedTime = totalElapsedTime;
            if (addRecord) {
                updateLastPeriod(String.valueOf(System.currentTimeMillis()),
                        String.valueOf(System.currentTimeMillis()));
            } else {
                entry.lastDownloadPeriod = null;
            }
        }
    }

    /**
     * Does nothing while paused. A pending check runs only once more time has passed than the
     * error-scaled interval. needUpdateDownloadedSize arms the flag after that test, so the check
     * it requests runs on a later call.
     */
    public final void checkTask(boolean needUpdateDownloadedSize) {
        if (!isPaused()) {
            if (mNeedUpdate) {
                long curTime = System.currentTimeMillis();
                int totalErrorCount = 0;
                for (Integer oneTaskErrorCount : mBlockErrorCountArray) {
                    if (oneTaskErrorCount != null) {
                        totalErrorCount += oneTaskErrorCount;
                    }
                }
                // the check interval grows with the number of block errors
                if (curTime - mLastUpdateDownloadedTime > totalErrorCount * 500 / 3) {
                    // The interval uses integer arithmetic: 1 error gives 500/3 = 166 ms, and
                    // errors 3 and 3 give 6*500/3 = 1000 ms. With no errors, any later millisecond
                    // passes.
                    mLastUpdateDownloadedTime = System.currentTimeMillis();
                    mNeedUpdate = false;
                    checkBlockStatusAndSetFinishedStatus();
                }
            }
            if (needUpdateDownloadedSize) {
                mNeedUpdate = true;
            }
        }
    }

    /**
     * taskId indexes the status and error-count arrays, while blockId indexes mBlockInUseArray.
     * The task pauses and reports when it is not already paused and either errorCode is 2 or
     * mTaskErrorCount has reached 3. Otherwise the block is counted and retried.
     */
    public final void checkAndRetryDownloadErrorBlock(int taskId, int blockId, int errorCode, Exception e) {
        if (mBlockErrorCountArray[taskId] == null) {
            mBlockErrorCountArray[taskId] = 0;
        }
        // Freed on every path, so the block can be handed out again.
        mBlockInUseArray[blockId] = false;
        boolean errorCountExceedThreshold = false;

        if (isPaused() || errorCode == 2
                || mTaskErrorCount >= 3) {
            if (!isPaused()) {
                pause(false);
                notifyError(errorCode, e);
                DownloadLog.d(request, "task is paused, caused by error");
            } else {
                DownloadLog.d(request, "this task is already paused, no need to throw any errors");
            }
        } else {
            // Marked before the scan so this block is not counted as active.
            mBlockDownloadStatusArray[taskId] = DownloadStatus.AUTOPAUSED;
            boolean shouldRetryTaskError = true;
            // A task-wide retry is chosen only when no block is still DOWNLOADING or QUEUED.
            for (DownloadStatus status : mBlockDownloadStatusArray) {
                if (status == DownloadStatus.DOWNLOADING ||
                        status == DownloadStatus.QUEUED) {
                    shouldRetryTaskError = false;
                    break;
                }
            }
            int curBlockErrorCount = mBlockErrorCountArray[taskId];
            mBlockErrorCountArray[taskId] = ++curBlockErrorCount;
            // On a block's third error, checkTask gets false, so this error does not arm another
            // completion check.
            if (curBlockErrorCount >= 3) {
                errorCountExceedThreshold = true;
            }
            if (shouldRetryTaskError) {
                // Example: when every block has failed, the first, second and third such rounds
                // each schedule a retry 2 s later. After that mTaskErrorCount is 3, and the next
                // error pauses the task.
                mTaskErrorCount++;

                DownloadLog.d(request, "all threads are in error state, error count is " + mTaskErrorCount + ", " +
                        "about to retry after some delay, stay tuned");
                //網絡異常2秒後進行數據恢復
                startDelayTimerOrStartNow(2000);
            } else {
                checkTask(!errorCountExceedThreshold);
                DownloadLog.d(request, "encounter error, checkAndRetryDownloadErrorBlock has been called");
            }
        }
    }

    /**
     * Posted to the executor, so listeners are not called on the erroring thread.
     */
    public final void notifyError(int errorCode, Exception e) {
        Runnable errorNotifyRunnable = new ErrorNotifyRunnable(this, errorCode, e);
        executor.execute(errorNotifyRunnable);
    }

    /**
     * A full disk (code 12) or a disk I/O failure (code 13) auto-pauses the task, posts the error
     * and returns false. Any other exception propagates to the caller.
     */
    public final boolean saveToDatabase(DownloadEntry blockInfo) {
        try {
            DownloadDatabase.instance.updateEntry(blockInfo);
        } catch (SQLiteFullException e) {
            pause(false);
            notifyError(12, e);
            return false;
        } catch (SQLiteDiskIOException e) {
            pause(false);
            notifyError(13, e);
            return false;
        }
        return true;
    }

    /**
     * Updates the end of the current download period.
     *
     * @param stopTime    the end time of the period
     * @param immediately update even if the last update was less than a second ago
     */
    public final void updateEndPeriod(long stopTime, boolean immediately) {
        // Without immediately, writes less than 1000 ms after the last recorded end are skipped.
        // Example: endPeriodTime 10000 with stopTime 10500 is skipped, while stopTime 11000 is
        // written.
        if (immediately || (!(endPeriodTime != 0 &&
                stopTime - endPeriodTime < 1000L))) {

            String lastDownloadPeriod = entry.lastDownloadPeriod;

            DownloadLog.d(request, "update the end of download period to " + stopTime);

            String periodStart;
            String periodEnd;

            // On the first write of this task, a stored period from an earlier run is folded into
            // elapsed time and cleared. A zero-length period then starts at the current time, not
            // at stopTime.
            if (endPeriodTime == 0) {
                if (lastDownloadPeriod != null) {
                    syncElapsedTime(false);
                }
                periodStart = String.valueOf(System.currentTimeMillis());
                periodEnd = String.valueOf(System.currentTimeMillis());
            } else {
                // Later writes keep the period's start and move only its end.
                if (lastDownloadPeriod != null) {
                    periodStart = lastDownloadPeriod.split(",")[0];
                    periodEnd = String.valueOf(stopTime);
                } else {
                    periodStart = String.valueOf(System.currentTimeMillis());
                    periodEnd = String.valueOf(System.currentTimeMillis());
                }
            }
            updateLastPeriod(periodStart, periodEnd);
            endPeriodTime = stopTime;
        }
    }


    /**
     * The comma-joined form is what syncElapsedTime and updateEndPeriod split on.
     */
    public final void updateLastPeriod(String periodStart, String periodEnd) {
        DownloadLog.d(request, "update download period " + periodStart + ", " + periodEnd);
        entry.lastDownloadPeriod = periodStart + "," + periodEnd;
    }

    /**
     * User and automatic pauses both count.
     */
    public final boolean isPaused() {
        return state == DownloadStatus.PAUSED ||
                state == DownloadStatus.AUTOPAUSED;
    }

    public final void setState(DownloadStatus state) {
        DownloadLog.d(request, "task status changed to " + state);
        this.state = state;
    }


    /**
     * Closes the period at now, then folds it into elapsed time and clears it, so the total
     * includes time up to the pause. A false argument never clears an earlier user pause.
     */
    public final void pause(final boolean userPause) {
        DownloadLog.d(request, "method pause has been called, " +
                "pause is called by upperLayer -> " + userPause);
        updateEndPeriod(System.currentTimeMillis(), true);
        syncElapsedTime(false);
        if (userPause) {
            this.userPause = true;
        }
        setState(userPause ? DownloadStatus.PAUSED : DownloadStatus.AUTOPAUSED);

        // Each block downloader is told to stop through its paused field, and all blocks are
        // released.
        if (mBlockDownloadArray != null && mBlockDownloadArray.length != 0) {
            for (BlockDownloader downloader : mBlockDownloadArray) {
                if (downloader != null) {
                    downloader.paused = true;
                }
            }
            if (mBlockInUseArray == null) {
                DownloadLog.d(request, "mBlockInUseArray is null, " +
                        "upper download manager might process the wrong status");
            } else {
                Arrays.fill(mBlockInUseArray, false);
            }
        }
        // The status change is delivered on the executor.
        Runnable statusChangeRunnable = new StatusChangedRunnable(this, state);
        executor.execute(statusChangeRunnable);

    }

    /**
     * Always goes through the timer, even for a zero delay, and schedules nothing once destroyed
     * or paused by the user.
     */
    public final void startDelayTimerOrStartNow(final long durationMillis) {
        if (!destroy && !userPause) {
            if (mTaskErrorCheckTimer == null) {
                mTaskErrorCheckTimer = new Timer();
            }
            RetryTimerTask errorCheckTask = new RetryTimerTask(this, 1);
            mTaskErrorCheckTimer.schedule(errorCheckTask, durationMillis);
        }
    }

    /**
     * Picks the block count from the file size against the threshold. Under 1x the threshold gives
     * 1 block, under 2x gives threadCount, under 4x gives 2*threadCount, and otherwise
     * 4*threadCount. Example: a 120 MiB file with 3 threads falls under 4x 50 MiB, so it gets 6
     * blocks of 20 MiB.
     */
    public final void onConnectionCompleted(long fileSize, boolean isRangeSupported) {
        DownloadLog.d(request, "onConnectionCompleted-> fileSize-> " + fileSize + " isRangeSupported-> " + isRangeSupported);
        // The listener learns the size on the executor while the entry is still being updated
        // here.
        Runnable updateContentSizeRunnable = new ConnectionCompletedRunnable(this, fileSize, 0);
        executor.execute(updateContentSizeRunnable);

        entry.contentLength = fileSize;
        entry.isRangeSupported = isRangeSupported;
        if (isRangeSupported) {
            long blockLengthThreshold = mBlockLength;
            int threadCountTemp = threadCount;
            int count = 1;
            if (fileSize >= blockLengthThreshold) {
                if (fileSize < 2 * blockLengthThreshold) {
                    count = threadCountTemp;
                } else if (fileSize < 4 * blockLengthThreshold) {
                    count = 2 * threadCountTemp;
                } else {
                    count = 4 * threadCountTemp;
                }
            }
            mBlockCount = count;
            // Integer division leaves any remainder to the last block. Example: fileSize 10 and
            // count 3 give length 3, with ranges 0-2, 3-5 and 6-10.
            mBlockLength = fileSize / count;
            entry.downloadThreadSize = threadCountTemp;
        } else {
            // Without range support, one block and one thread cover the whole file.
            mBlockCount = 1;
            mBlockLength = fileSize;
            entry.downloadThreadSize = 1;
        }
        entry.blockLength = mBlockLength;
        entry.blockCount = mBlockCount;
        long blockLength = mBlockLength;
        HashMap<Integer, DownloadPair<Long, Long>> blockRanges = new HashMap<>();
        //start: i*blockLength
        //end: (i+1)*blockLength-1, the last block ends at fileSize
        for (int i = 0; i < mBlockCount; i++) {
            // Only the last block ends at fileSize, so it absorbs the division remainder.
            if (i + 1 != mBlockCount) {
                blockRanges.put(i,
                        new DownloadPair<>((long) i * blockLength, (long) (i + 1) * blockLength - 1));
            } else {
                blockRanges.put(i,
                        new DownloadPair<>((long) i * blockLength, fileSize));
            }
        }
        entry.blockRanges = blockRanges;


        DownloadLog.d(request, "onConnectionCompleted-> downloadThreadSize-> " + entry.downloadThreadSize + " blockLength-> " + mBlockLength + " blockCount-> " + mBlockCount);
        DownloadLog.d(request, "onConnectionCompleted-> blockRanges-> " + entry.blockRanges);

        DownloadDatabase database = DownloadDatabase.instance;
        // Stores the whole entry as a new tb_download row. The maps and pairs are stored as Gson
        // JSON.
        ContentValues values = new ContentValues();
        values.put("id", entry.id);
        values.put("url", entry.url);
        values.put("contentLength", Long.valueOf(entry.contentLength));
        values.put("currentLength", Long.valueOf(entry.currentLength));
        values.put("threadCount", Integer.valueOf(entry.downloadThreadSize));
        values.put("isSupportRange", Integer.valueOf(!entry.isRangeSupported ? 1 : 0));
        values.put("blockLength", Long.valueOf(entry.blockLength));
        values.put("blockCount", Integer.valueOf(entry.blockCount));
        HashMap<Integer, DownloadPair<Long, Long>> savedRanges = entry.blockRanges;
        Gson gson = database.gson;
        values.put("blockRanges", gson.toJson(savedRanges));
        values.put("blockDownloadedRanges", gson.toJson(entry.blockDownloadedRanges));
        values.put("blockCompletions", gson.toJson(entry.blockCompletions));
        values.put("downloadElapsedTime", Long.valueOf(entry.downloadElapsedTime));
        values.put("lastDownloadPeriod", entry.lastDownloadPeriod);
        database.helper.getWritableDatabase().insert("tb_download", null, values);

        // Work is queued only after the row exists.
        executor.execute(new TaskRunnable(this, 3));
    }

    public final void onConnectionError(int errorCode, Exception e) {
        DownloadLog.d(request, "onConnectionError-> ".concat(ErrorCodes.describe(errorCode)));

        // Codes 9 and 10 are retried every 2 s, up to five times. When the count is already 5, or
        // for any other code, the task pauses, the count resets and the error is posted.
        if (errorCode == 9
                || errorCode == 10) {
            if (mThreadConnectionErrorCount < 5) {
                mThreadConnectionErrorCount++;
                DownloadLog.d(request, "will retry after delay, retry count is " + mThreadConnectionErrorCount);
                //retry after 2s
                if (!destroy && !userPause) {
                    if (mTaskErrorCheckTimer == null) {
                        mTaskErrorCheckTimer = new Timer();
                    }
                    RetryTimerTask retryTask = new RetryTimerTask(this, 0);
                    mTaskErrorCheckTimer.schedule(retryTask, 2000L);
                }
                // Returns without an error even when destroy or userPause stopped the retry.
                return;
            }
        }
        pause(false);
        mThreadConnectionErrorCount = 0;
        notifyError(errorCode, e);
    }

    /**
     * A given status is used as is, and COMPLETED triggers self-destroy. With null, the state is
     * derived from the block states.
     */
    public final void updateStatus(DownloadStatus startStatus) {

        // After a user pause or destroy, status changes are ignored.
        if (userPause || destroy) return;

        boolean needSelfDestroy = false;
        DownloadStatus finalState;

        if (startStatus != null) {
            finalState = startStatus;
            if (startStatus == DownloadStatus.COMPLETED) {
                needSelfDestroy = true;
            }
        } else {
            int blockCount = mBlockDownloadArray.length;
            int blockDownloading = 0;
            int blockPaused = 0;
            for (DownloadStatus state : mBlockDownloadStatusArray) {
                if (state == DownloadStatus.DOWNLOADING) {
                    blockDownloading++;
                } else if (state == DownloadStatus.COMPLETED) {
                } else if (state == DownloadStatus.PAUSED) {
                    blockPaused++;
                }
            }
            // Any downloading block wins. PAUSED needs every block PAUSED, so AUTOPAUSED blocks
            // never add to the count. Otherwise the task is COMPLETED only if every completion
            // flag is true, and keeps its state if not.
            if (blockDownloading != 0) {
                finalState = DownloadStatus.DOWNLOADING;
            } else if (blockPaused == blockCount) {
                finalState = DownloadStatus.PAUSED;
            } else {
                for (int i = 0; i < mBlockCount; i++) {
                    Boolean blockCompletion = entry.blockCompletions.get(i);
                    if (blockCompletion == null || !blockCompletion) {
                        break;
                    }
                    // Reached only when no earlier block broke the loop, so this marks all blocks
                    // complete.
                    if (i + 1 == mBlockCount) {
                        needSelfDestroy = true;
                    }
                }
                finalState = needSelfDestroy ? DownloadStatus.COMPLETED : this.state;
            }
        }

        // Only a real change notifies listeners and touches the time bookkeeping.
        if (finalState != this.state) {
            this.setState(finalState);
            Runnable statusChangeRunnable = new StatusChangedRunnable(this, finalState);
            executor.execute(statusChangeRunnable);
            if (finalState != DownloadStatus.CANCELLED && finalState != DownloadStatus.UNKNOWN) {
                if (finalState == DownloadStatus.COMPLETED ||
                        finalState == DownloadStatus.PAUSED ||
                        finalState == DownloadStatus.AUTOPAUSED) {
                    updateEndPeriod(System.currentTimeMillis(), true);
                }
                // DOWNLOADING folds the period and opens a new one; other states fold and clear
                // it.
                syncElapsedTime(finalState == DownloadStatus.DOWNLOADING ? true : false);
            }
        }

        // Self-destroy runs mode 2 work, drops the task from the registry, deletes its row by
        // request key and stops the retry timer.
        if (needSelfDestroy) {
            executor.execute(new TaskRunnable(this, 2));
            DownloadRegistry registry = DownloadRegistryHolder.defaultInstance;
            ConcurrentHashMap<String, DownloadTask> tasks = registry.tasks;
            if (tasks.get(request.getKey()) != null) {
                tasks.remove(request.getKey());
            }
            DownloadLog.d(request, "self-destructing... see u in the next life :) ");
            //删除表数据
            DownloadDatabase.instance.helper.getWritableDatabase()
                    .delete("tb_download", "id=?", new String[]{request.getKey()});
            // From here on, updateStatus returns early and no retry can be scheduled.
            destroy = true;

            //关闭检测线程
            if (mTaskErrorCheckTimer != null) {
                mTaskErrorCheckTimer.cancel();
            }
        }
    }

}
