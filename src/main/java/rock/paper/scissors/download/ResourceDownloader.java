/*
 * Coordinates downloading and extracting resource zips before starting the game activity named in
 * a manifest. prepareTasks must run first: it decodes the XOR-encoded asset config into manifest,
 * loads the list of already-extracted zip paths, queues zips that are already on disk for
 * extraction and builds a DownloadTask for each remaining zip in downloadTasks. beginDownload
 * starts those tasks, whose events are delivered through handler, which is built around this
 * object; onDownloadFinished then goes on to startDownloads, which extracts the queued zips or
 * launches the game when none are queued. The preference re_download_and_unzip_all is set by
 * launchGame and cleared by prepareTasks when work remains, so a later beginDownload with the flag
 * still set goes straight to the game.
 */
package rock.paper.scissors.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.solvoza.mod.download.data.DownloadManifest;
import com.solvoza.mod.download.ui.MainActivity;
import com.solvoza.mod.lib.ndownload.DownloadEntry;
import com.solvoza.mod.lib.ndownload.DownloadTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.lingala.zip4j.ZipFile;

/**
 * 下载协调器，负责管理 DownloadTask 实例、解压队列以及 UI 回调的单向通信
 */
public final class ResourceDownloader implements ResourceCallback {
    // 运行状态标志
    public boolean running;
    /**
     * Read together with downloadSpeed by updateProgress when it formats the status text.
     */
    public int downloadPercent;
    public float downloadSpeed;
    /**
     * Set by prepareTasks when no download task was built; nothing shown here sets it back to
     * false, and while it is true beginDownload goes straight to onDownloadFinished.
     */
    public boolean queueEmpty;

    // 组件引用
    public final Context context;
    /**
     * Every use casts this to MainActivity, so any other implementation would fail with a
     * ClassCastException.
     */
    public Marker uiCallback;
    /**
     * Absolute paths of zip targets that need neither download nor extraction, read from
     * re_unzip_mapping.json; prepareTasks compares them against File.getAbsolutePath results.
     */
    public List unzipRecords;
    public final DownloadHandler handler;
    public DownloadManifest manifest;
    public DownloadQueue downloadQueue;

    // 数据集合
    public long lastSpeedUpdate;
    /**
     * Starts at -1 so it can be told apart from a real sum until updateProgress has run with a UI
     * attached.
     */
    public long totalDownloaded;
    public boolean completed;

    /**
     * Holds FileEntry objects, each pairing a key derived from the zip name with its DownloadTask
     * and the known content length.
     */
    public final HashSet downloadTasks;

    /**
     * The database singleton is created only once per process and opened writable right away, so
     * the first findEntry in prepareTasks does not have to create it.
     */
    public ResourceDownloader(Context context) {
        this.handler = new DownloadHandler(this);
        this.totalDownloaded = -1L;
        this.downloadTasks = new HashSet();
        this.context = context;

        // 初始化单例数据库
        if (DownloadDatabase.instance == null) {
            DownloadDatabase.instance = new DownloadDatabase(context);
            DownloadDatabase.instance.helper.getWritableDatabase();
        }

        // Return values are discarded; these calls are made for their documented side effect of
        // creating the app-specific directories if they are missing.
        context.getObbDir();
        context.getFilesDir();
        context.getExternalCacheDir();
        context.getExternalFilesDir(null);
    }

    /**
     * 统一错误处理入口，根据错误类型展示对应提示
     */
    public final void handleError(Throwable error) {
        // Cleared here as well as in pauseAll, because pauseAll only clears it when tasks exist,
        // and beginDownload refuses to restart while it is true.
        this.running = false;
        this.pauseAll();
        if (this.uiCallback != null) {
            MainActivity ui = (MainActivity) this.uiCallback;
            if (error instanceof DownloadException) {
                int codes;
                DownloadException downloadException = (DownloadException) error;
                int[] codeArray = ErrorCodes.codesFor(17);
                // The exception's code indexes the table, but the dialog is chosen by a network
                // cause first, so an UnknownHostException wins even when the mapped value is 2.
                codes = codeArray[downloadException.code];

                if (downloadException.cause instanceof UnknownHostException) {
                    // 网络异常
                    Analytics.trackEvent("网络异常下载错误");
                    ui.showDialog("网络异常，请检查网络后重试", "重试", true,
                            new ActionClickListener(ui, 1));
                } else if (codes == 2) {
                    // 资源校验失败
                    Analytics.trackEvent("资源校验失败");
                    ui.showDialog("请前往光环助手下载游戏", "立即跳转", false,
                            new ActionClickListener(ui, 2));
                } else {
                    // 其他非网络异常
                    Analytics.trackEvent("非网络异常下载错误");
                    ui.showDialog("下载错误，可点击重试重新下载\n若重试多次仍然出现下载错误，请卸载后前往光环助手重新下载",
                                  "重试", true, new ActionClickListener(ui, 3));
                }
            } else if (error instanceof InsufficientStorageException) {
                // 存储空间不足
                Analytics.trackEvent("内存不足");
                ui.showDialog("设备可用空间不足，请清理后重试\n可前往“设置”中清理存储空间",
                              "确定", true, new ActionClickListener(ui, 4));
            } else {
                // 其他错误（通常为解压失败）
                Analytics.trackEvent("解压失败");
                ui.showDialog("解压失败，点击重新尝试解决该问题\n若重试多次仍然失败，请卸载后前往光环助手重新下载",
                              "重试", true, new ActionClickListener(ui, 5));
            }
            // Printed only when a UI is attached; without one the error is silently dropped after
            // pausing.
            error.printStackTrace();
        }
    }

    /**
     * 开始下载队列
     */
    @Override
    public final void startDownloads() {
        // An empty queue means every zip is either already extracted or still being downloaded, so
        // the game is launched directly.
        if (this.downloadQueue.tasks.isEmpty()) {
            // 队列为空，直接启动游戏
            this.launchGame();
        } else {
            DownloadQueue queue = this.downloadQueue;
            // The started flag makes repeat calls no-ops, so each queue is extracted at most once.
            if (!queue.started) {
                queue.started = true;
                if (queue.scheduler != null) {
                    // Detaching the old scheduler's handler stops its late messages from reaching
                    // the listener.
                    queue.scheduler.handler.target = null;
                }
                queue.scheduler = new DownloadScheduler(queue);
                queue.scheduler.handler.target = queue.listener;
                queue.scheduler.handler.sendMessage(DownloadHandler.createMessage(5, null));
                try {
                    for (ZipParameter item : queue.tasks) {
                        ZipFile zipFile = item.zipFile;
                        // With run-in-thread set, the extract calls return at once and the work
                        // continues in background threads, which is why the scheduler is only
                        // started after every extraction has been requested.
                        zipFile.setRunInThread(true);
                        String entryName = item.entryName;
                        String destination = item.destination;
                        // 无条目名时解压整个压缩包
                        if (TextUtils.isEmpty(entryName)) {
                            zipFile.extractAll(destination);
                        } else {
                            zipFile.extractFile(entryName, destination, item.newFileName);
                        }
                    }
                    queue.scheduler.start();
                } catch (Throwable e) {
                    // Any failure while requesting an extraction is routed through the scheduler,
                    // not thrown, so callers of startDownloads never see it.
                    queue.scheduler.reportError(null, e);
                }
            }
        }
    }

    /**
     * 暂停所有下载任务
     */
    public final void pauseAll() {
        if (!this.downloadTasks.isEmpty()) {
            Iterator iterator = this.downloadTasks.iterator();
            while (iterator.hasNext()) {
                FileEntry entry = (FileEntry) iterator.next();
                // Passing true marks each pause as user-initiated; beginDownload clears userPause
                // again on restart.
                entry.task.pause(true);
            }
            this.running = false;
        }
    }

    /**
     * 下载完成回调
     */
    @Override
    public final void onDownloadFinished() {
        if (this.uiCallback != null) {
            MainActivity ui = (MainActivity) this.uiCallback;
            // Resets the progress view for the extraction phase before it begins.
            ui.progressView.setProgress(0);
            ui.progressView.setDrawProgressText(false);
            ui.pauseButton.setVisibility(View.GONE);
            ui.statusText.setVisibility(View.INVISIBLE);
            // Goes through the activity's controller, which need not be this instance.
            ui.controller.startDownloads();
            HashMap<String, String> params = Analytics.eventMap("online_resource_download_completed");
            Analytics.report(params);
        }
        // Cleared last so that updateProgress and pauseAll see no downloads once extraction has
        // started.
        this.downloadTasks.clear();
    }

    /**
     * 开始下载（遍历所有任务重新启动）
     */
    public final void beginDownload() {
        if (!this.running) {
            boolean allSizesKnown = true;
            this.running = true;
            // True only after launchGame has run and no later prepareTasks found work, meaning the
            // resources were complete at that point.
            boolean reDownload = this.context.getSharedPreferences("re_download_prefs", 0)
                    .getBoolean("re_download_and_unzip_all", false);
            if (reDownload) {
                // 已置位全量重解压标记，直接启动游戏
                this.launchGame();
            } else if (!this.queueEmpty) {
                Iterator iterator = this.downloadTasks.iterator();
                while (iterator.hasNext()) {
                    FileEntry entry = (FileEntry) iterator.next();
                    // 检查文件大小，如果为 -1 表示未知大小
                    if (entry.contentLength == -1L) {
                        allSizesKnown = false;
                    }
                    DownloadTask task = entry.task;
                    DownloadLog.d(task.request, "method start has been called");
                    // Error counters are reset so a restart after a failure gets a full retry
                    // budget.
                    task.mTaskErrorCount = 0;
                    task.userPause = false;
                    if (task.mBlockErrorCountArray != null) {
                        Arrays.fill(task.mBlockErrorCountArray, 0);
                    }
                    // A destination file that is missing while the database reports downloaded
                    // bytes cannot be resumed, so the task is failed instead of started.
                    if (!new File(task.request.destinationPath + task.request.fileName).exists() &&
                            task.entry.currentLength != 0L) {
                        DownloadLog.d(task.request, "File is corrupted");
                        task.notifyError(7, null);
                    } else {
                        task.setState(DownloadStatus.DOWNLOADING);
                        DownloadStatus status = task.state;
                        task.executor.execute(new StatusChangedRunnable(task, status));
                        // A known length of zero goes through its own runnable; otherwise block
                        // status decides whether the task is already complete.
                        if (task.entry.contentLength == 0L) {
                            DownloadRequest request = task.request;
                            request.executor.execute(new ZeroLengthRunnable(request, task));
                        } else {
                            task.checkBlockStatusAndSetFinishedStatus();
                        }
                    }
                }
                if (this.uiCallback != null) {
                    MainActivity ui = (MainActivity) this.uiCallback;
                    // Fixed placeholder text is shown until the first progress update replaces the
                    // status line.
                    ui.subtitleText.setText("首次启动需下载资源包，请耐心等待");
                    ui.statusText.setText("0.00KB/s (0MB / 0MB)");
                }
                if (allSizesKnown) {
                    this.updateProgress();
                }
            } else {
                // 队列为空，直接进入下载完成流程
                this.onDownloadFinished();
            }
        }
    }

    /**
     * 清理旧版零碎文件
     */
    public final void cleanStaleFiles() {
        // Holds candidate files found next to each recorded zip, which are deleted unless
        // protected.
        HashSet validPaths = new HashSet();
        HashSet protectedFiles = new HashSet();

        Set zipRecords = this.context.getSharedPreferences("prefs_obb_manager", 0)
                .getStringSet("obb_zip_records", null);
        // The record set is whatever prepareTasks last stored, so only directories of the current
        // manifest's zips are scanned.
        if (zipRecords != null) {
            Iterator iterator = zipRecords.iterator();
            while (iterator.hasNext()) {
                String zipPath = (String) iterator.next();
                // Each zip's protected list is stored under a key derived from its path, not under
                // the path itself.
                String keyHash = DownloadLog.keyOf(zipPath);

                // 收集保护文件列表
                Set keepFiles = this.context.getSharedPreferences("prefs_obb_manager", 0)
                        .getStringSet(keyHash, null);
                if (keepFiles != null) {
                    protectedFiles.addAll(keepFiles);
                }

                // 收集待清理文件
                File zipFile = new File(zipPath);
                File parentDir = zipFile.getParentFile();
                if (parentDir != null) {
                    File[] files = parentDir.listFiles(new StaleFileFilter());
                    if (files != null && files.length > 0) {
                        for (int i = 0; i < files.length; i++) {
                            validPaths.add(files[i].getAbsolutePath());
                        }
                    }
                }
            }
        }

        // 排除保护文件
        ArrayList toDelete = new ArrayList();
        Iterator iterator = validPaths.iterator();
        while (iterator.hasNext()) {
            String path = (String) iterator.next();
            // When no protected list exists at all, nothing is deleted, so an empty preference
            // never wipes a directory.
            if (!protectedFiles.isEmpty() && !protectedFiles.contains(path)) {
                toDelete.add(new File(path));
            }
        }

        // 异步删除
        if (!toDelete.isEmpty()) {
            // Deletion runs on a separate thread so the caller, which may be about to launch the
            // game, is not held up.
            new Thread(new FileDeleter(toDelete, 0)).start();
        }
    }

    /**
     * 准备下载任务列表
     */
    public final void prepareTasks() {
        // 加载配置
        if (this.manifest == null) {
            try (InputStream is = this.context.getAssets()
                    .open("ml_assets/download/download_config.json")) {
                BufferedInputStream bufferedIs = new BufferedInputStream(is);

                // The whole asset is read in one call, using available() as its size.
                int size = bufferedIs.available();
                byte[] buffer = new byte[size];
                bufferedIs.read(buffer, 0, size);

                // 配置文件以 "milu_download_" + 包名 为密钥逐字节异或加密
                byte[] keyBytes = ("milu_download_" + this.context.getPackageName()).getBytes();
                int keyLen = keyBytes.length;
                byte[] result = new byte[size];

                // Each byte is XORed with the key byte at the same position modulo the key length;
                // with a 20-byte key, byte 25 uses key byte 5, and applying the same loop again
                // restores the input.
                for (int i = 0; i < size; i++) {
                    result[i] = (byte) (buffer[i] ^ keyBytes[i % keyLen]);
                }

                String json = new String(result, StandardCharsets.UTF_8);

                Gson gson = new Gson();
                this.manifest = gson.fromJson(json, DownloadManifest.class);
            } catch (IOException e) {
                // On failure manifest stays null and the error dialog is shown.
                this.handleError(e);
            }
        }

        // 加载解压记录
        if (this.unzipRecords == null) {
            File recordFile = new File(
                    this.context.getFilesDir(), "re_unzip_mapping.json");

            // A missing record file means nothing has been extracted yet, so every zip is
            // considered.
            if (!recordFile.exists()) {
                this.unzipRecords = new ArrayList();
            } else {
                try (InputStream is = new FileInputStream(recordFile)) {
                    BufferedInputStream bufferedIs = new BufferedInputStream(is);
                    InputStreamReader reader = new InputStreamReader(bufferedIs);
                    JsonReader jsonReader = new JsonReader(reader);

                    Gson gson = new Gson();
                    List records = (List) gson.fromJson(jsonReader,
                            new ListTypeToken().type);
                    this.unzipRecords = records;
                } catch (IOException e) {
                    this.handleError(e);
                }
            }
        }

        // 构建下载队列
        if (this.downloadQueue == null) {
            // The queue reports back to this object, which is why startDownloads and the
            // completion callbacks share one instance.
            DownloadQueue queue = new DownloadQueue();
            queue.listener = this;
            this.downloadQueue = queue;
        }

        // 处理下载项
        HashSet tasks = this.downloadTasks;
        // The set is rebuilt on every call, so tasks from an earlier call are dropped rather than
        // resumed.
        tasks.clear();

        List dataList = this.manifest.getZipList();
        HashSet zipPathSet = new HashSet();
        Iterator iterator = dataList.iterator();

        while (iterator.hasNext()) {
            DownloadManifest.DownloadData data = (DownloadManifest.DownloadData) iterator.next();
            String pathStr = data.getTargetFileName();

            // 确保路径以 / 结尾
            if (!pathStr.endsWith("/")) {
                pathStr = pathStr + "/";
            }

            String zipName;
            String url = data.getDownloadUrl();
            Uri uri = Uri.parse(url);
            String lastSegment = uri.getLastPathSegment();

            if (lastSegment != null && !lastSegment.isEmpty()) {
                // The name is the part before the first dot: a last segment of pack.part1.zip
                // gives pack, saved as pathStr plus pack with no extension.
                String[] parts = lastSegment.split("\\.");
                zipName = parts[0];
            } else {
                // Without a usable segment, a key derived from the whole URL names the file.
                zipName = DownloadLog.keyOf(url);
            }

            File targetFile = new File(pathStr, zipName);
            // Added before the skip checks so every manifest zip is recorded for cleanStaleFiles,
            // even extracted ones.
            zipPathSet.add(targetFile.getAbsolutePath());

            // 已在 unzipRecords 里 -> 跳过（既不下载也不解压）
            if (this.unzipRecords.contains(targetFile.getAbsolutePath())) {
                continue;
            }

            String key = DownloadLog.keyOf(zipName);
            DownloadEntry dbEntry = DownloadDatabase.instance.findEntry(key);

            // 数据库无记录但文件已存在 -> 直接入队列解压，不加入下载任务
            if (dbEntry == null && targetFile.exists()) {
                this.downloadQueue.enqueue(targetFile, pathStr);
                continue;
            }

            // 避免重复创建下载任务
            FileEntry checkEntry = new FileEntry(key, null);
            if (tasks.contains(checkEntry)) {
                continue;
            }

            // 构建 DownloadRequest
            ExecutorService pool = Executors.newFixedThreadPool(2);
            ConnectionFactory connectionFactory = new ConnectionFactory();
            DownloadRequest request = new DownloadRequest();
            request.url = url;
            request.fileName = zipName;
            request.key = key;
            request.executor = pool;
            request.connectionFactory = connectionFactory;
            request.destinationPath = pathStr;
            request.delivery = this.handler;
            request.threadCount = 2;
            request.analytics = new Analytics();
            request.headers = new HashMap();

            DownloadTask task = new DownloadTask(request);
            FileEntry fileEntry = new FileEntry(key, task);

            // 恢复下载大小
            if (dbEntry != null) {
                // A stored length lets progress totals be known before the connection reports a
                // size; otherwise the entry keeps its default.
                fileEntry.contentLength = dbEntry.contentLength;
            }

            tasks.add(fileEntry);
        }

        // 保存 ZIP 记录到 SharedPreferences
        this.context.getSharedPreferences("prefs_obb_manager", 0)
                .edit()
                .putStringSet("obb_zip_records", zipPathSet)
                .apply();

        // 清理与标记
        if (tasks.isEmpty()) {
            this.queueEmpty = true;
            // Cleanup runs here only when the game has already been launched once and no download
            // task is needed.
            boolean needClean = this.context
                    .getSharedPreferences("re_download_prefs", 0)
                    .getBoolean("re_download_and_unzip_all", false);
            if (needClean) {
                this.cleanStaleFiles();
            }
        }

        if (!this.queueEmpty) {
            // Pending work means the earlier launch no longer holds, so the flag is cleared and
            // beginDownload will run the downloads.
            this.context.getSharedPreferences("re_download_prefs", 0)
                    .edit()
                    .putBoolean("re_download_and_unzip_all", false)
                    .apply();
        }
    }

    /**
     * 启动游戏主界面
     */
    public final void launchGame() {
        // 标记需要全量重解压
        this.context.getSharedPreferences("re_download_prefs", 0)
                .edit()
                .putBoolean("re_download_and_unzip_all", true)
                .apply();

        // The flag is written before cleanup, so cleanStaleFiles runs against the current records.
        this.cleanStaleFiles();

        if (uiCallback != null) {
            MainActivity mainActivity = (MainActivity) uiCallback;
            try {
                Intent intent = new Intent();
                // The activity class comes from the controller's manifest, so this throws if that
                // manifest never loaded; the catch then skips the launch event.
                String className = mainActivity.controller.manifest.getClassName();
                intent.setClassName(mainActivity, className);
                mainActivity.startActivity(intent);

                HashMap eventMap = Analytics.eventMap("game_launch");
                Analytics.report(eventMap);

            } catch (Exception e) {
                e.printStackTrace();
            }
            // The launcher closes even when starting the game failed.
            mainActivity.finish();
        }
    }

    /**
     * 更新下载进度（供 UI 展示）
     */
    @Override
    public final void updateProgress() {
        long totalBytes = 0L;
        Iterator iterator = this.downloadTasks.iterator();

        while (iterator.hasNext()) {
            FileEntry entry = (FileEntry) iterator.next();
            // Sums known lengths, not downloaded bytes, so this is the total size; an entry still
            // at -1 lowers the sum.
            totalBytes += entry.contentLength;
        }

        if (this.uiCallback != null) {
            this.totalDownloaded = totalBytes;
            MainActivity activity = (MainActivity) this.uiCallback;

            // 格式化进度文本
            ResourceDownloader downloader = activity.controller;
            String progressText = DownloadLog.formatProgress(
                    downloader.downloadPercent, downloader.downloadSpeed, totalBytes);
            activity.statusText.setText(progressText);

            // 计算显示用整数 MB
            float mb = (float) totalBytes / 1024.0F / 1024.0F;
            // For example 1572864 bytes is 1.5 MB and rounds to 2 in the reported size.
            int displayMb = Math.round(mb);

            // 上报统计
            HashMap<String, String> params =
                    Analytics.eventMap("online_resource_download_started");
            params.put("size", String.valueOf(displayMb));
            Analytics.report(params);

        }
    }
}
