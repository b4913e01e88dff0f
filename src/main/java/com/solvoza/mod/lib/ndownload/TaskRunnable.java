/*
 * Carries out one step for a DownloadTask, chosen by the action code: 0 starts downloaders, 2 and
 * every other code post a message to the task's handler. For action 0 it builds per-thread
 * BlockDownloader slots on the task and hands them to the request's executor. A server with range
 * support gets one downloader per free thread slot, each on a block whose download can resume.
 * Without range support, one downloader fetches the whole content from offset 0. The task's
 * status, in-use and error arrays, and its entry's block maps, are shared with the downloaders
 * this class creates.
 */
package com.solvoza.mod.lib.ndownload;

import android.os.Bundle;
import android.os.Handler;

import java.io.File;

import rock.paper.scissors.download.DownloadHandler;
import rock.paper.scissors.download.DownloadLog;
import rock.paper.scissors.download.BlockDownloader;
import rock.paper.scissors.download.DownloadStatus;

public final class TaskRunnable implements Runnable {

    public final int action;
    public final DownloadTask task;

    public TaskRunnable(DownloadTask task, int action) {
        this.action = action;
        this.task = task;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                if (task.entry.isRangeSupported) {
                    handleSegmentDownload();
                } else {
                    handleNonSegmentDownload();
                }
                break;

            case 2: {
                String uniqueId = task.request.getKey();
                long downloadElapsedTime = task.entry.downloadElapsedTime;
                // The cast needs task.delivery to be a DownloadHandler. Message 1 carries the
                // request key and the elapsed download time.
                Handler handler = (DownloadHandler) task.delivery;
                Bundle bundle = new Bundle();
                bundle.putString("uniqueId", uniqueId);
                bundle.putLong("elapsedTime", downloadElapsedTime);
                handler.sendMessage(DownloadHandler.createMessage(1, bundle));
                break;
            }

            default: {
                String uniqueId = task.request.getKey();
                Handler handler = (DownloadHandler) task.delivery;
                Bundle bundle = new Bundle();
                bundle.putString("uniqueId", uniqueId);
                bundle.putInt("actualThreadSize", task.threadCount);
                // Message 6 reports the request key and the task's thread count.
                handler.sendMessage(DownloadHandler.createMessage(6, bundle));
                break;
            }
        }
    }

    /**
     * 处理支持分段下载的逻辑
     */
    private void handleSegmentDownload() {
        BlockDownloader[] blocks = task.mBlockDownloadArray;
        int threadCount = task.threadCount;

        // 初始化下载块和状态
        if (blocks == null || blocks.length == 0) {
            // Status and downloader slots are sized by thread count, while the in-use flags are
            // sized by block count, because one thread slot can take any block. The arrays are
            // only created when no downloaders exist yet, so a later run of action 0 reuses them.
            task.mBlockDownloadArray = new BlockDownloader[threadCount];
            task.mBlockDownloadStatusArray = new DownloadStatus[threadCount];
            task.mBlockErrorCountArray = new Integer[threadCount];
            task.mBlockInUseArray = new Boolean[task.mBlockCount];
        }

        for (int i = 0; i < threadCount; i++) {

            // 如果块已经处于下载中或排队中的状态，则跳过
            if (task.mBlockDownloadStatusArray[i] == DownloadStatus.DOWNLOADING ||
                    task.mBlockDownloadStatusArray[i] == DownloadStatus.QUEUED) {
                // Slots that are already busy are skipped, so running action 0 again only refills
                // idle slots.
                continue;
            }

            // 获取可用的下载块
            DownloadPair<Integer, DownloadPair<Long, Long>> allocatedBlock = allocateBlock();

            if (allocatedBlock == null) {
                // When no block is left, this slot is marked COMPLETED and the method returns,
                // leaving the later slots unchanged for this run.
                task.mBlockDownloadStatusArray[i] = DownloadStatus.COMPLETED;
                DownloadLog.d(task.request, "no more available block to download.");
                return;
            }

            // 正常提交下载块
            submitDownloadTask(i, allocatedBlock);

        }
    }

    /**
     * 分配下载块
     */
    private DownloadPair<Integer, DownloadPair<Long, Long>> allocateBlock() {
        // Blocks are scanned in index order, and the first one that is not completed, not fully
        // downloaded and not in use is chosen.
        for (int j = 0; j < task.mBlockInUseArray.length; j++) {
            Boolean isCompleted = task.entry.blockCompletions.get(j);
            Long downloadedRange = task.entry.blockDownloadedRanges.get(j);

            // 如果块已完成，跳过
            if (isCompleted != null && isCompleted) {
                continue;
            }

            // 如果下载范围达到最大值，标记为完成
            if (downloadedRange != null && downloadedRange == task.entry.blockLength) {
                // A block whose downloaded byte count equals blockLength is recorded as complete
                // here and is passed over from then on.
                task.entry.blockCompletions.put(j, true);
                continue;
            }

            // 检查块是否可用
            Boolean isInUse = task.mBlockInUseArray[j];
            if (isInUse == null || !isInUse) {
                return new DownloadPair<>(j, (DownloadPair<Long, Long>) task.entry.blockRanges.get(j));
            }
        }

        return null; // 无可用块
    }

    /**
     * 提交下载任务
     */
    private void submitDownloadTask(int i, DownloadPair<Integer, DownloadPair<Long, Long>> allocatedBlock) {
        int blockIndex = allocatedBlock.first;
        DownloadPair<Long, Long> blockRange = allocatedBlock.second;

        Long downloadedRange = task.entry.blockDownloadedRanges.get(blockIndex);
        if (downloadedRange == null) {
            downloadedRange = 0L;
        }

        // Downloading resumes after the bytes already fetched: a block range of (1000, 2000) with
        // 300 bytes done gives a start of 1300 and an end of 2000.
        long startOffset = blockRange.first + downloadedRange;
        long endOffset = blockRange.second;

        if (startOffset < endOffset) {
            // The block is flagged in use before execute, so another slot cannot take the same
            // block.
            task.mBlockInUseArray[blockIndex] = true;

            // 创建并启动新的下载任务
            task.mBlockDownloadArray[i] = new BlockDownloader(task.request, i, blockIndex, startOffset, endOffset,
                    task.delivery, task);
            task.request.executor.execute(task.mBlockDownloadArray[i]);

            task.mBlockDownloadStatusArray[i] = DownloadStatus.QUEUED;
        } else {
            // When start is not below end, nothing is left to fetch, so the slot is marked
            // COMPLETED without flagging the block as in use.
            task.mBlockDownloadStatusArray[i] = DownloadStatus.COMPLETED;
            DownloadLog.d(task.request, "position " + i + " startOffset is larger than endOffset");
        }
    }

    /**
     * 处理不支持分段下载的逻辑
     */
    private void handleNonSegmentDownload() {
        BlockDownloader[] blocks = task.mBlockDownloadArray;
        if (blocks == null || task.mBlockDownloadStatusArray.length == 0) {
            task.mBlockDownloadArray = new BlockDownloader[1];
            task.mBlockDownloadStatusArray = new DownloadStatus[1];
            task.mBlockErrorCountArray = new Integer[1];
            task.mBlockInUseArray = new Boolean[1];
        }
        // 当状态不为排队中、下载中或下载完成时，开始执行下载逻辑
        if (task.mBlockDownloadStatusArray[0] != DownloadStatus.QUEUED &&
                task.mBlockDownloadStatusArray[0] != DownloadStatus.DOWNLOADING &&
                task.mBlockDownloadStatusArray[0] != DownloadStatus.COMPLETED) {

            // 不支持分段情况下，若已下载长度不为 0，则重置下载记录、删除临时文件并保存记录
            if (task.entry.currentLength != 0) {
                task.entry.reset();
                File tmpFile = new File(task.request.destinationPath + task.request.fileName);
                //删除临时文件
                tmpFile.delete();
                boolean update = task.saveToDatabase(task.entry);
                if (!update) {
                    return;
                }
            }
            // A single downloader, with slot index 0 and block index 0, covers bytes 0 to
            // contentLength, and its error count starts at 0.
            task.mBlockDownloadArray[0] = new BlockDownloader(task.request, 0, 0, 0L,
                    task.entry.contentLength, task.delivery, task);
            task.mBlockDownloadStatusArray[0] = DownloadStatus.QUEUED;
            task.mBlockErrorCountArray[0] = 0;
            task.request.executor.execute(task.mBlockDownloadArray[0]);

        }
    }
}
