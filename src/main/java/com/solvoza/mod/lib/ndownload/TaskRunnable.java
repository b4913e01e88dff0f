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
                String uniqueId = task.request.uniqueId;
                long downloadElapsedTime = task.entry.downloadElapsedTime;
                Handler handler = (DownloadHandler) task.handler;
                Bundle bundle = new Bundle();
                bundle.putString("uniqueId", uniqueId);
                bundle.putLong("elapsedTime", downloadElapsedTime);
                handler.sendMessage(DownloadHandler.createMessage(1, bundle));
                break;
            }

            default: {
                String uniqueId = task.request.uniqueId;
                Handler handler = (DownloadHandler) task.handler;
                Bundle bundle = new Bundle();
                bundle.putString("uniqueId", uniqueId);
                bundle.putInt("actualThreadSize", task.threadCount);
                handler.sendMessage(DownloadHandler.createMessage(6, bundle));
                break;
            }
        }
    }

    /**
     * 处理支持分段下载的逻辑
     */
    private void handleSegmentDownload() {
        BlockDownloader[] blocks = task.blocks;
        int threadCount = task.threadCount;

        // 初始化下载块和状态
        if (blocks == null || blocks.length == 0) {
            task.blocks = new BlockDownloader[threadCount];
            task.blockStatuses = new DownloadStatus[threadCount];
            task.blockErrorCounts = new Integer[threadCount];
            task.blockInUse = new Boolean[task.blockCount];
        }

        for (int i = 0; i < threadCount; i++) {

            // 如果块已经处于下载中或排队中的状态，则跳过
            if (task.blockStatuses[i] == DownloadStatus.DOWNLOADING ||
                    task.blockStatuses[i] == DownloadStatus.QUEUED) {
                continue;
            }

            // 获取可用的下载块
            DownloadPair<Integer, DownloadPair<Long, Long>> allocatedBlock = allocateBlock();

            if (allocatedBlock == null) {
                task.blockStatuses[i] = DownloadStatus.COMPLETED;
                DownloadLog.logMessage(task.request, "no more available block to download.");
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
        for (int j = 0; j < task.blockInUse.length; j++) {
            Boolean isCompleted = task.entry.blockCompletions.get(j);
            Long downloadedRange = task.entry.blockDownloadedRanges.get(j);

            // 如果块已完成，跳过
            if (isCompleted != null && isCompleted) {
                continue;
            }

            // 如果下载范围达到最大值，标记为完成
            if (downloadedRange != null && downloadedRange == task.entry.blockLength) {
                task.entry.blockCompletions.put(j, true);
                continue;
            }

            // 检查块是否可用
            Boolean isInUse = task.blockInUse[j];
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

        long startOffset = blockRange.first + downloadedRange;
        long endOffset = blockRange.second;

        if (startOffset < endOffset) {
            task.blockInUse[blockIndex] = true;

            // 创建并启动新的下载任务
            task.blocks[i] = new BlockDownloader(task.request, i, blockIndex, startOffset, endOffset,
                    task.listener, task);
            task.request.entry.execute(task.blocks[i]);

            task.blockStatuses[i] = DownloadStatus.QUEUED;
        } else {
            task.blockStatuses[i] = DownloadStatus.COMPLETED;
            DownloadLog.logMessage(task.request, "position " + i + " startOffset is larger than endOffset");
        }
    }

    /**
     * 处理不支持分段下载的逻辑
     */
    private void handleNonSegmentDownload() {
        BlockDownloader[] blocks = task.blocks;
        if (blocks == null || task.blockStatuses.length == 0) {
            task.blocks = new BlockDownloader[1];
            task.blockStatuses = new DownloadStatus[1];
            task.blockErrorCounts = new Integer[1];
            task.blockInUse = new Boolean[1];
        }
        // 当状态不为排队中、下载中或下载完成时，开始执行下载逻辑
        if (task.blockStatuses[0] != DownloadStatus.QUEUED &&
                task.blockStatuses[0] != DownloadStatus.DOWNLOADING &&
                task.blockStatuses[0] != DownloadStatus.COMPLETED) {

            // 不支持分段情况下，若已下载长度不为 0，则重置下载记录、删除临时文件并保存记录
            if (task.entry.currentLength != 0) {
                task.entry.reset();
                File tmpFile = new File(task.request.threadCount + task.request.getPath());
                //删除临时文件
                tmpFile.delete();
                boolean update = task.saveEntry(task.entry);
                if (!update) {
                    return;
                }
            }
            task.blocks[0] = new BlockDownloader(task.request, 0, 0, 0L,
                    task.entry.contentLength, task.listener, task);
            task.blockStatuses[0] = DownloadStatus.QUEUED;
            task.blockErrorCounts[0] = 0;
            task.request.entry.execute(task.blocks[0]);

        }
    }
}
