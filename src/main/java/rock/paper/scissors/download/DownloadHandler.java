package rock.paper.scissors.download;

import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;

import com.solvoza.mod.download.ui.MainActivity;
import com.solvoza.mod.kernel.gson.Gson;
import com.solvoza.mod.lib.ndownload.DownloadTask;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class DownloadHandler
        extends Handler implements DownloadListener {

    public DownloadHandler() {
        super(Looper.getMainLooper());
        this.state = 1;
    }

    public DownloadHandler(final ResourceTarget resourceTarget) {
        super(Looper.getMainLooper());
        this.state = 0;
        this.target = resourceTarget;
    }

    public static Message newMessage(final int what, final Bundle data) {
        Message obtain = Message.obtain();
        obtain.what = what;
        obtain.setData(data);
        return obtain;
    }

    public static Message createMessage(final int what, final Bundle data) {
        Message obtain = Message.obtain();
        obtain.what = what;
        obtain.setData(data);
        return obtain;
    }

    @Override
    public final void handleMessage(final Message message) {
        switch (this.state) {
            default: {
                final TargetBase target = (TargetBase) this.target;
                if (target == null) {
                    return;
                }
                switch (message.what) {
                    case 2: {
                        final Throwable t = (Throwable) message.getData().getSerializable("error");
                        ((ResourceDownloader) target).handleError(t);
                        return;
                    }
                    case 0: {
                        ((ResourceDownloader) target).launchGame();
                        return;
                    }
                    case 4: {
                        final ZipParameter zipParameter = (ZipParameter) message.getData().getSerializable("zip_parameter");
                        final ResourceDownloader resourceDownloader2 = (ResourceDownloader) target;
                        final Context context = resourceDownloader2.context;
                        final ZipFileInfo info = zipParameter.info;
                        final File file = info.file;
                        final String absolutePath = file.getAbsolutePath();
                        try {
                            // remember which files the archive unpacks next to it
                            final HashSet<String> entryPaths = new HashSet<>();
                            info.readModel();
                            final ZipModel model = info.model;
                            ZipDirectory directory;
                            List headers;
                            if (model != null && (directory = model.directory) != null) {
                                headers = (List) directory.headers;
                            } else {
                                headers = Collections.emptyList();
                            }
                            final Iterator iterator = headers.iterator();
                            while (iterator.hasNext()) {
                                final AbstractZipEntryHeader header = (ZipEntryHeader) iterator.next();
                                final File entryFile = new File(file.getParentFile(), header.fileName);
                                entryPaths.add(entryFile.getAbsolutePath());
                            }
                            final String key = DownloadLog.toPrefKey(absolutePath);
                            context.getSharedPreferences("prefs_obb_manager", 0).edit().putStringSet(key, entryPaths).apply();
                        } catch (ManifestException ex2) {
                        }
                        final String unzipPath = file.getAbsolutePath();
                        resourceDownloader2.unzipRecords.add(unzipPath);
                        final File file2 = new File(context.getFilesDir(), "re_unzip_mapping.json");
                        final String json = new Gson().toJson(resourceDownloader2.unzipRecords);
                        try {
                            final Writer fileWriter = new FileWriter(file2);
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
                            resourceDownloader2.handleError(t4);
                        }
                        if (!file.delete()) {
                            new Thread(new DeleteTask(file, 1)).start();
                        }
                        return;
                    }
                    case 1: {
                        final BaseBundle data = message.getData();
                        final int progress = data.getInt("progress");
                        final ResourceDownloader downloader = (ResourceDownloader) target;
                        final ProgressUi uiCallback = downloader.uiCallback;
                        if (uiCallback != null) {
                            ((MainActivity) uiCallback).progressBar.setProgress(progress);
                            return;
                        }
                        return;
                    }
                    case 5: {
                        final ProgressUi uiCallback2 = ((ResourceDownloader) target).uiCallback;
                        if (uiCallback2 != null) {
                            final MainActivity mainActivity = (MainActivity) uiCallback2;
                            mainActivity.messageText.setText("\u6b63\u5728\u89e3\u538b\u6587\u4ef6\uff0c\u8bf7\u7a0d\u5019");
                            mainActivity.progressBar.setProgress(0);
                            mainActivity.progressBar.setDrawProgressText(false);
                            mainActivity.actionView.setVisibility(8);
                            mainActivity.statusText.setVisibility(4);
                            return;
                        }
                        return;
                    }
                }
                return;
            }
            case 0: {
                final Bundle data2 = message.getData();
                final String string = data2.getString("uniqueId");
                switch (message.what) {
                    case 3: {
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
                            final ProgressUi uiCallback = resourceDownloader.uiCallback;
                            if (uiCallback != null) {
                                resourceDownloader.lastSpeedUpdate = currentTimeMillis;
                                final float downloadSpeed = resourceDownloader.downloadSpeed;
                                final MainActivity mainActivity = (MainActivity) uiCallback;
                                final ResourceDownloader shown = mainActivity.downloader;
                                final String formatProgress = DownloadLog.formatProgress(shown.retryCount, downloadSpeed, shown.totalDownloaded);
                                mainActivity.statusText.setText(formatProgress);
                                final int downloadPercent = mainActivity.downloader.retryCount;
                            }
                        }
                        return;
                    }
                    case 4: {
                        final long fileSize = data2.getLong("fileSize");
                        final ResourceDownloader resourceDownloader = (ResourceDownloader) this.target;
                        boolean allSizesKnown = true;
                        for (final FileEntry entry : (HashSet<FileEntry>) resourceDownloader.downloadTasks) {
                            if (entry.uniqueId.equals(string)) {
                                entry.fileSize = fileSize;
                            }
                            if (entry.fileSize == -1L) {
                                allSizesKnown = false;
                            }
                        }
                        if (allSizesKnown) {
                            resourceDownloader.startDownloads();
                        }
                        return;
                    }
                    case 6: {
                        data2.getInt("actualThreadSize");
                        final ResourceDownloader resourceDownloader3 = (ResourceDownloader) this.target;
                        if (resourceDownloader3.totalDownloaded != -1L) {
                            for (final FileEntry entry : (HashSet<FileEntry>) resourceDownloader3.downloadTasks) {
                                entry.task.checkCompletion();
                            }
                        }
                        return;
                    }
                    case 2: {
                        final float progress = data2.getFloat("progress");
                        final ResourceDownloader resourceDownloader = (ResourceDownloader) this.target;
                        float weightedProgress = 0.0F;
                        for (final FileEntry entry : (HashSet<FileEntry>) resourceDownloader.downloadTasks) {
                            if (entry.uniqueId.equals(string)) {
                                entry.progress = progress;
                            }
                            weightedProgress += entry.progress * entry.fileSize;
                        }
                        final int downloadPercent = (int) (weightedProgress / resourceDownloader.totalDownloaded * 100.0F);
                        resourceDownloader.retryCount = downloadPercent;
                        final ProgressUi uiCallback = resourceDownloader.uiCallback;
                        if (uiCallback != null) {
                            final MainActivity mainActivity = (MainActivity) uiCallback;
                            final ResourceDownloader shown = mainActivity.downloader;
                            final String formatProgress = DownloadLog.formatProgress(downloadPercent, shown.downloadSpeed, shown.totalDownloaded);
                            mainActivity.progressBar.setProgress(downloadPercent);
                            mainActivity.statusText.setText(formatProgress);
                            final float downloadSpeed = mainActivity.downloader.downloadSpeed;
                        }
                        final long totalDownloaded = resourceDownloader.totalDownloaded;
                        final long n2 = (100 - resourceDownloader.retryCount) * totalDownloaded / 100L;
                        final File dataDirectory = Environment.getDataDirectory();
                        final StatFs statFs = new StatFs(dataDirectory.getPath());
                        final long blockSize = statFs.getBlockSize();
                        // needs room for twice the total size plus the part still to download
                        if (totalDownloaded * 2L + n2 > statFs.getAvailableBlocks() * blockSize) {
                            resourceDownloader.handleError(new LowStorageException());
                        }
                        return;
                    }
                    case 1: {
                        data2.getLong("elapsedTime");
                        final ResourceDownloader resourceDownloader = (ResourceDownloader) this.target;
                        if (resourceDownloader.completed) {
                            return;
                        }
                        boolean allFinished = true;
                        for (final FileEntry entry : (HashSet<FileEntry>) resourceDownloader.downloadTasks) {
                            if (entry.uniqueId.equals(string)) {
                                final DownloadTask task = entry.task;
                                final String fileName = task.request.getFileName();
                                final String savePath = task.request.savePath;
                                final File file = new File(savePath, fileName);
                                resourceDownloader.fileHandler.onFileDownloaded(file, savePath);
                                entry.progress = 1.0F;
                                entry.finished = true;
                            }
                            if (!entry.finished) {
                                allFinished = false;
                            }
                        }
                        if (allFinished && !resourceDownloader.completed) {
                            resourceDownloader.completed = true;
                            resourceDownloader.onDownloadsCompleted();
                        }
                        return;
                    }
                    case 0: {
                        final Throwable t = (Throwable) data2.getSerializable("error");
                        ((ResourceDownloader) this.target).handleError(t);
                        return;
                    }
                    case 5: {
                        // the status is decoded but not acted on here
                        final DownloadStatus status = DownloadStatus.values()[data2.getInt("downloadStatus")];
                        return;
                    }
                }
            }
        }
    }

    public final int state;
    public Object target;
}
