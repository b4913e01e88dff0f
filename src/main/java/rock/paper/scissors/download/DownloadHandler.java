/*
 * Routes download and unpack events, delivered as Android messages on the main looper, to a
 * ResourceDownloader and the MainActivity screen it reports to. The state field, fixed at
 * construction, picks one of two message tables. State 0 folds each file's speed, size, progress
 * and completion, keyed by a "uniqueId" bundle string, into totals on the downloader. Any other
 * state handles errors, game launch, unpack progress and the end of an unpack. Both tables read
 * and write the downloader's set of FileEntry records, and those reads and writes run on the main
 * looper thread.
 */
package rock.paper.scissors.download;

import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.view.View;

import com.solvoza.mod.download.ui.MainActivity;
import com.google.gson.Gson;
import com.solvoza.mod.lib.ndownload.DownloadTask;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public final class DownloadHandler
        extends Handler implements DownloadListener {

    /**
     * Bound to the main looper so each case can touch views directly. State 1 selects the
     * unpack/launch table, and target stays null until assigned; while it is null, every message
     * is dropped.
     */
    public DownloadHandler() {
        super(Looper.getMainLooper());
        this.state = 1;
    }

    /**
     * State 0 selects the per-file download table. That table never checks target for null and
     * casts it to ResourceDownloader, so the callback passed here must be one.
     */
    public DownloadHandler(final ResourceCallback resourceTarget) {
        super(Looper.getMainLooper());
        this.state = 0;
        this.target = resourceTarget;
    }

    /**
     * Takes a pooled Message from Message.obtain, stamps the event code into what and attaches the
     * bundle that handleMessage reads its keys from.
     */
    public static Message newMessage(final int what, final Bundle data) {
        Message obtain = Message.obtain();
        obtain.what = what;
        obtain.setData(data);
        return obtain;
    }

    /**
     * Builds the same kind of pooled Message as newMessage: what carries the event code and the
     * bundle carries the case-specific values.
     */
    public static Message createMessage(final int what, final Bundle data) {
        Message obtain = Message.obtain();
        obtain.what = what;
        obtain.setData(data);
        return obtain;
    }

    @Override
    public final void handleMessage(final Message message) {
        // Any state other than 0 falls to the default branch, so the no-arg constructor's 1 lands
        // there.
        switch (this.state) {
            default: {
                // A null target means nothing is listening, and the message is ignored.
                final ResourceCallback target = (ResourceCallback) this.target;
                if (target == null) {
                    return;
                }
                switch (message.what) {
                    case 2: {
                        // Code 2 carries the failure as a Serializable under "error" and hands it
                        // to the downloader's error path.
                        final Throwable t = (Throwable) message.getData().getSerializable("error");
                        ((ResourceDownloader) target).handleError(t);
                        return;
                    }
                    case 0: {
                        ((ResourceDownloader) target).launchGame();
                        return;
                    }
                    // Code 4 marks a finished unpack. It records what the archive produced,
                    // appends the archive to the persisted unpack list, then removes the archive.
                    case 4: {
                        final ZipParameter zipParameter = (ZipParameter) message.getData().getSerializable("zip_parameter");
                        final ResourceDownloader downloader = (ResourceDownloader) target;
                        final Context context = downloader.context;
                        final ZipFile zipFile = zipParameter.zipFile;
                        final File file = zipFile.getFile();
                        final String absolutePath = file.getAbsolutePath();
                        try {
                            // remember which files the archive unpacks next to it
                            final HashSet<String> entryPaths = new HashSet<>();
                            // Headers must be read before the archive is deleted further down.
                            // Each entry name is resolved against the archive's own folder, so
                            // entry "a/b.obb" in /x/game.zip is stored as /x/a/b.obb.
                            final List headers = zipFile.getFileHeaders();
                            final Iterator iterator = headers.iterator();
                            while (iterator.hasNext()) {
                                final FileHeader header = (FileHeader) iterator.next();
                                final File entryFile = new File(file.getParentFile(), header.getFileName());
                                entryPaths.add(entryFile.getAbsolutePath());
                            }
                            // The set goes into the "prefs_obb_manager" preferences under a key
                            // derived from the archive path. A later unpack of the same archive
                            // replaces the earlier set.
                            final String key = DownloadLog.keyOf(absolutePath);
                            context.getSharedPreferences("prefs_obb_manager", 0).edit().putStringSet(key, entryPaths).apply();
                        } catch (ZipException e) {
                            // On a header read failure the error is reported and the method
                            // returns, so the archive is neither listed in the unpack record nor
                            // deleted.
                            downloader.handleError(e);
                            return;
                        }
                        final String unzipPath = file.getAbsolutePath();
                        // The whole list, not just the new path, is serialized each time, so
                        // re_unzip_mapping.json is overwritten with every path the downloader's
                        // list holds.
                        downloader.unzipRecords.add(unzipPath);
                        final File recordFile = new File(context.getFilesDir(), "re_unzip_mapping.json");
                        final String json = new Gson().toJson(downloader.unzipRecords);
                        try {
                            final Writer fileWriter = new FileWriter(recordFile);
                            // If write or close throws, the writer is closed again, any close
                            // failure is attached as suppressed, and the first error is rethrown
                            // to the outer catch.
                            try {
                                fileWriter.write(json);
                                fileWriter.close();
                            } catch (Throwable t2) {
                                try {
                                    fileWriter.close();
                                } catch (Throwable t3) {
                                    t2.addSuppressed(t3);
                                }
                                throw t2;
                            }
                        } catch (Throwable t4) {
                            // A write failure is reported but does not stop this step; the archive
                            // is still deleted below.
                            downloader.handleError(t4);
                        }
                        // If the immediate delete fails, deletion is retried on a new background
                        // thread through FileDeleter.
                        if (!file.delete()) {
                            new Thread(new FileDeleter(file, 1)).start();
                        }
                        return;
                    }
                    // Code 1 carries an int percent under "progress" for the unpack bar; with no
                    // screen attached, it is dropped.
                    case 1: {
                        final BaseBundle data = message.getData();
                        final int progress = data.getInt("progress");
                        final ResourceDownloader downloader = (ResourceDownloader) target;
                        final Marker uiCallback = downloader.uiCallback;
                        if (uiCallback != null) {
                            ((MainActivity) uiCallback).progressView.setProgress(progress);
                            return;
                        }
                        return;
                    }
                    // Code 5 switches the screen into unpack mode. It sets a new subtitle, resets
                    // the bar to 0 with its text hidden, removes the pause button and hides the
                    // status line while keeping its space.
                    case 5: {
                        final Marker uiCallback2 = ((ResourceDownloader) target).uiCallback;
                        if (uiCallback2 != null) {
                            final MainActivity mainActivity = (MainActivity) uiCallback2;
                            mainActivity.subtitleText.setText("\u6b63\u5728\u89e3\u538b\u6587\u4ef6\uff0c\u8bf7\u7a0d\u5019");
                            mainActivity.progressView.setProgress(0);
                            mainActivity.progressView.setDrawProgressText(false);
                            mainActivity.pauseButton.setVisibility(View.GONE);
                            mainActivity.statusText.setVisibility(View.INVISIBLE);
                            return;
                        }
                        return;
                    }
                }
                return;
            }
            // Cases 3, 4, 2 and 1 update the entry whose uniqueId matches the bundle's string. An
            // id matching no entry changes nothing, but the totals are still recomputed from
            // current values.
            case 0: {
                final Bundle data2 = message.getData();
                final String string = data2.getString("uniqueId");
                switch (message.what) {
                    case 3: {
                        // Code 3 sets the downloader's speed to the plain mean over all entries.
                        // For example, entries at 2.0 and 4.0 give 6.0 / 2 = 3.0. Finished entries
                        // keep their last speed and still count.
                        final float speed = data2.getFloat("speed");
                        final ResourceDownloader resourceDownloader = (ResourceDownloader) this.target;
                        final HashSet downloadTasks = resourceDownloader.downloadTasks;
                        float totalSpeed = 0.0F;
                        for (final FileEntry entry : (HashSet<FileEntry>) downloadTasks) {
                            if (entry.uniqueId.equals(string)) {
                                entry.speed = speed;
                            }
                            totalSpeed += entry.speed;
                        }
                        resourceDownloader.downloadSpeed = totalSpeed / downloadTasks.size();
                        final long currentTimeMillis = System.currentTimeMillis();
                        // refresh the speed text at most every 800 ms
                        if (currentTimeMillis - resourceDownloader.lastSpeedUpdate > 800L) {
                            final Marker uiCallback = resourceDownloader.uiCallback;
                            if (uiCallback != null) {
                                // The timestamp only advances when a screen is attached, so the
                                // first update after a screen appears is shown at once.
                                resourceDownloader.lastSpeedUpdate = currentTimeMillis;
                                final float downloadSpeed = resourceDownloader.downloadSpeed;
                                final MainActivity mainActivity = (MainActivity) uiCallback;
                                final ResourceDownloader shown = mainActivity.controller;
                                // The text uses this message's averaged speed, but reads the
                                // percent and total from the screen's controller rather than from
                                // this target.
                                final String formatProgress = DownloadLog.formatProgress(shown.downloadPercent, downloadSpeed, shown.totalDownloaded);
                                mainActivity.statusText.setText(formatProgress);
                            }
                        }
                        return;
                    }
                    case 4: {
                        // Code 4 records a file's size; -1 marks a size not yet known.
                        // updateProgress runs only once no entry is still at -1: sizes 100 and -1
                        // wait, while 100 and 200 proceed.
                        final long fileSize = data2.getLong("fileSize");
                        final ResourceDownloader resourceDownloader = (ResourceDownloader) this.target;
                        boolean allSizesKnown = true;
                        for (final FileEntry entry : (HashSet<FileEntry>) resourceDownloader.downloadTasks) {
                            if (entry.uniqueId.equals(string)) {
                                entry.contentLength = fileSize;
                            }
                            if (entry.contentLength == -1L) {
                                allSizesKnown = false;
                            }
                        }
                        if (allSizesKnown) {
                            resourceDownloader.updateProgress();
                        }
                        return;
                    }
                    case 6: {
                        final ResourceDownloader downloader = (ResourceDownloader) this.target;
                        // Code 6: -1 in totalDownloaded means the total is not yet known, and
                        // block checks are skipped until it is.
                        if (downloader.totalDownloaded != -1L) {
                            for (final FileEntry entry : (HashSet<FileEntry>) downloader.downloadTasks) {
                                entry.task.checkBlockStatusAndSetFinishedStatus();
                            }
                        }
                        return;
                    }
                    case 2: {
                        // Code 2 carries progress as a fraction, which case 1 sets to 1.0 on
                        // completion. Each entry is weighted by its byte length, and the sum is
                        // divided by totalDownloaded, used here as the total byte count.
                        final float progress = data2.getFloat("progress");
                        final ResourceDownloader resourceDownloader = (ResourceDownloader) this.target;
                        float weightedProgress = 0.0F;
                        for (final FileEntry entry : (HashSet<FileEntry>) resourceDownloader.downloadTasks) {
                            if (entry.uniqueId.equals(string)) {
                                entry.progress = progress;
                            }
                            // For example, 0.5 × 100 + 0.25 × 200 = 100 bytes done. With
                            // totalDownloaded at 300, that is 100 / 300 × 100 = 33.3, truncated to
                            // 33 by the int cast.
                            weightedProgress += entry.progress * entry.contentLength;
                        }
                        final int downloadPercent = (int) (weightedProgress / resourceDownloader.totalDownloaded * 100.0F);
                        resourceDownloader.downloadPercent = downloadPercent;
                        final Marker uiCallback = resourceDownloader.uiCallback;
                        if (uiCallback != null) {
                            final MainActivity mainActivity = (MainActivity) uiCallback;
                            final ResourceDownloader shown = mainActivity.controller;
                            final String formatProgress = DownloadLog.formatProgress(downloadPercent, shown.downloadSpeed, shown.totalDownloaded);
                            mainActivity.progressView.setProgress(downloadPercent);
                            mainActivity.statusText.setText(formatProgress);
                        }
                        final long totalDownloaded = resourceDownloader.totalDownloaded;
                        // Continuing the example, (100 − 33) × 300 / 100 = 201 bytes are still to
                        // fetch, so the check below wants 2 × 300 + 201 = 801 bytes free on the
                        // data partition.
                        final long remainingBytes = (100 - resourceDownloader.downloadPercent) * totalDownloaded / 100L;
                        final File dataDirectory = Environment.getDataDirectory();
                        final StatFs statFs = new StatFs(dataDirectory.getPath());
                        final long blockSize = statFs.getBlockSize();
                        // needs room for twice the total size plus the part still to download
                        if (totalDownloaded * 2L + remainingBytes > statFs.getAvailableBlocks() * blockSize) {
                            // The check runs on every progress message, so a shortfall is reported
                            // again for each message while it lasts.
                            resourceDownloader.handleError(new InsufficientStorageException());
                        }
                        return;
                    }
                    case 1: {
                        final ResourceDownloader resourceDownloader = (ResourceDownloader) this.target;
                        // Once the downloader is marked completed, later completion messages are
                        // ignored, so onDownloadFinished runs only once through this path.
                        if (resourceDownloader.completed) {
                            return;
                        }
                        boolean allFinished = true;
                        for (final FileEntry entry : (HashSet<FileEntry>) resourceDownloader.downloadTasks) {
                            if (entry.uniqueId.equals(string)) {
                                final DownloadTask task = entry.task;
                                final String fileName = task.request.fileName;
                                final String savePath = task.request.destinationPath;
                                final File file = new File(savePath, fileName);
                                // The finished file is handed to the downloader's queue with its
                                // folder. Its progress is pinned to 1.0 so the weighted percent
                                // counts its full length.
                                resourceDownloader.downloadQueue.enqueue(file, savePath);
                                entry.progress = 1.0F;
                                entry.completed = true;
                            }
                            if (!entry.completed) {
                                allFinished = false;
                            }
                        }
                        // completed is set before onDownloadFinished is called, so any completion
                        // message handled afterwards returns early above.
                        if (allFinished && !resourceDownloader.completed) {
                            resourceDownloader.completed = true;
                            resourceDownloader.onDownloadFinished();
                        }
                        return;
                    }
                    // Code 0 in this table is a download failure carried under "error", passed to
                    // the same error path as code 2 in the other table.
                    case 0: {
                        final Throwable t = (Throwable) data2.getSerializable("error");
                        ((ResourceDownloader) this.target).handleError(t);
                        return;
                    }
                    case 5: {
                        // the status is not acted on here
                        return;
                    }
                }
            }
        }
    }

    /**
     * Set only by the constructors: 0 for the per-file table, 1 otherwise. Being final, it means a
     * handler never switches tables.
     */
    public final int state;
    /**
     * Public and mutable, held as Object and cast at each use. In state 1 it may be assigned after
     * construction, and a null value silences that table.
     */
    public Object target;
}
