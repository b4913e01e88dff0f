package com.solvoza.mod.download.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.solvoza.mod.stub.FileServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import rock.paper.scissors.download.DownloadDatabase;
import rock.paper.scissors.download.DownloadScheduler;
import rock.paper.scissors.download.FileEntry;

/**
 * Starts the screen as the program does, on a fresh database, empty target folders and 1 GiB free,
 * runs the main looper while the downloads work, and stops what a test started.
 */
abstract class ScreenTestBase {
    static final File SERVED = new File("stubs/served");
    static final File BASE = new File("target/game/base");
    static final File EXTRA = new File("target/game/extra");
    FileServer server;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        reset(1L << 30);
    }

    @After
    public void tearDown() {
        stop(activity, server);
    }

    static void reset(long freeBytes) throws IOException {
        DownloadDatabase.instance = null;
        File game = new File("target/game");
        if (game.exists()) {
            try (var paths = Files.walk(game.toPath())) {
                paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        BASE.mkdirs();
        EXTRA.mkdirs();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) (freeBytes / 4096), (int) (freeBytes / 4096),
                (int) (freeBytes / 4096));
    }

    static FileServer serve(File root) throws IOException {
        return new FileServer(root, 18765);
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper's messages one at a time until done holds after one of them. */
    static void runUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!done.getAsBoolean()) {
            if (!looper.isIdle()) {
                looper.runOneTask();
                continue;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Stops what a test left running, as the end of the app's process would, so that nothing
     * reaches the next test: the tasks pause, no retry or queued probe of theirs runs later, and
     * an unzip that is under way finishes without telling the screen.
     */
    static void stop(MainActivity activity, FileServer server) {
        if (activity != null && activity.controller != null) {
            activity.controller.pauseAll();
            for (FileEntry entry : (Iterable<FileEntry>) activity.controller.downloadTasks) {
                entry.task.destroy = true;
                if (entry.task.mTaskErrorCheckTimer != null) {
                    entry.task.mTaskErrorCheckTimer.cancel();
                }
                ((ExecutorService) entry.task.request.executor).shutdownNow();
            }
            DownloadScheduler unzip = activity.controller.downloadQueue.scheduler;
            if (unzip != null) {
                unzip.handler.target = null;
                try {
                    unzip.join(10_000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        if (server != null) {
            server.stop();
        }
    }
}
