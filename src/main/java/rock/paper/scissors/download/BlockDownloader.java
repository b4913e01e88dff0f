package rock.paper.scissors.download;

import android.os.Bundle;

import com.solvoza.mod.lib.ndownload.DownloadEntry;
import com.solvoza.mod.lib.ndownload.DownloadTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

/**
 * Downloads one block of a task: a GET from start to end (a Range when the server takes ranges),
 * written at start in the task's file. The bytes are counted into the entry, which is saved while
 * progress and speed go to the handler; paused stops it. Its status goes through StatusNotifier and
 * its errors through the task's checkAndRetryDownloadErrorBlock.
 */
public final class BlockDownloader implements Runnable {
    public final DownloadRequest request;
    public final int threadId;
    public final int blockNo;
    public final long start;
    public final long end;
    public final DownloadListener handler;
    public final DownloadTask task;
    public volatile boolean paused;

    public BlockDownloader(DownloadRequest request, int threadId, int blockNo, long start, long end,
                           DownloadListener handler, DownloadTask task) {
        this.request = request;
        this.threadId = threadId;
        this.blockNo = blockNo;
        this.start = start;
        this.end = end;
        this.handler = handler;
        this.task = task;
    }

    @Override
    public final void run() {
        DownloadEntry entry = task.entry;
        notifyStatus(entry, DownloadStatus.DOWNLOADING);
        // the last block's end is the file's length, one past its last byte
        long expected = Math.min(end, entry.contentLength - 1) - start + 1;
        long received = 0;
        long reportTime = System.currentTimeMillis();
        long reportBytes = 0;
        HttpURLConnection connection = null;
        try {
            connection = entry.isRangeSupported
                    ? request.connectionFactory.openConnection(request.getRedirectedUrl(), start, end)
                    : request.connectionFactory.openConnection(request.getRedirectedUrl(), -1, -1);
            int responseCode = connection.getResponseCode();
            if (responseCode >= 400) {
                fail(responseCode == 404 ? 2 : responseCode == 403 ? 15 : 11,
                        new HttpStatusException("HTTP " + responseCode));
                return;
            }
            try (InputStream in = connection.getInputStream();
                 RandomAccessFile file = new RandomAccessFile(request.destinationPath + request.fileName, "rw")) {
                file.seek(start);
                byte[] buffer = new byte[8192];
                int count;
                while (!paused && received < expected && (count = in.read(buffer)) != -1) {
                    count = (int) Math.min(count, expected - received);
                    file.write(buffer, 0, count);
                    received += count;
                    reportBytes += count;
                    synchronized (entry) {
                        Long done = entry.blockDownloadedRanges.get(blockNo);
                        entry.blockDownloadedRanges.put(blockNo, (done == null ? 0 : done) + count);
                        entry.currentLength += count;
                    }
                    long now = System.currentTimeMillis();
                    if (now - reportTime >= 300) {
                        if (!report(entry, reportBytes * 1000F / (now - reportTime))) {
                            return;
                        }
                        reportTime = now;
                        reportBytes = 0;
                    }
                }
            }
            if (!report(entry, reportBytes * 1000F / Math.max(1, System.currentTimeMillis() - reportTime))) {
                return;
            }
            if (paused) {
                notifyStatus(entry, DownloadStatus.PAUSED);
            } else if (received < expected) {
                fail(10, new HttpStatusException("connection closed after " + received + " of " + expected + " bytes"));
            } else {
                notifyStatus(entry, DownloadStatus.COMPLETED);
            }
        } catch (IOException e) {
            fail(10, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Saves the entry and posts the task's progress and this block's speed; false when the save
     * failed, which has paused the task.
     */
    public final boolean report(DownloadEntry entry, float speed) {
        float progress;
        synchronized (entry) {
            if (!task.saveToDatabase(entry)) {
                return false;
            }
            progress = entry.contentLength > 0 ? entry.currentLength / (float) entry.contentLength : 0;
        }
        Bundle bundle = new Bundle();
        bundle.putString("uniqueId", request.getKey());
        bundle.putFloat("progress", progress);
        DownloadHandler target = (DownloadHandler) handler;
        target.sendMessage(DownloadHandler.createMessage(2, bundle));
        Bundle speedBundle = new Bundle();
        speedBundle.putString("uniqueId", request.getKey());
        speedBundle.putFloat("speed", speed);
        target.sendMessage(DownloadHandler.createMessage(3, speedBundle));
        return true;
    }

    /**
     * Runs a StatusNotifier on the task's executor, holding the entry so that no block changes it
     * while the notifier saves it.
     */
    public final void notifyStatus(DownloadEntry entry, DownloadStatus status) {
        StatusNotifier notifier = new StatusNotifier(this, blockNo, status);
        task.executor.execute(() -> {
            synchronized (entry) {
                notifier.run();
            }
        });
    }

    public final void fail(int errorCode, Exception e) {
        DownloadLog.d(request, "block " + blockNo + " failed: " + ErrorCodes.describe(errorCode));
        task.executor.execute(() -> task.checkAndRetryDownloadErrorBlock(threadId, blockNo, errorCode, e));
    }
}
