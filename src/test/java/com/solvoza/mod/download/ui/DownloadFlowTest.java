/*
 * Drives the download screen end to end under Robolectric against a local file server, using the
 * served folder, target folders and looper helpers of ScreenTestBase. Each test starts
 * MainActivity, runs the main looper until the flow reaches the game launch or completion, then
 * checks files on disk, bytes and ranges the server saw, shared preferences, the unzip mapping
 * file and the download table. The tests cover skipping work already done, downloading with
 * progress, servers without range support, unpacking with its records, and launching the game on
 * this and later starts.
 */
package com.solvoza.mod.download.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rock.paper.scissors.download.DownloadDatabase;
import rock.paper.scissors.download.DownloadLog;

@RunWith(RobolectricTestRunner.class)
public class DownloadFlowTest extends ScreenTestBase {
    /**
     * Application context, used to reach the files directory and shared preferences that the flow
     * writes.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Polls the next started activity and returns it once the screen has launched one; the
     * one-element array lets the lambda store the intent it finds, and the wait fails after 30
     * seconds.
     */
    private Intent runToTheGame() throws Exception {
        Intent[] game = new Intent[1];
        runUntil(() -> (game[0] = shadowOf(activity).getNextStartedActivity()) != null, 30_000);
        return game[0];
    }

    @Test
    public void planSkipsWhatIsUnpackedAndUnpacksAZipOnDiskWithoutDownloading() throws Exception {
        // Writing the base zip's path into the mapping file marks res_base as already unpacked, so
        // the flow should neither fetch nor unpack it.
        File base = new File(BASE, "res_base");
        Files.writeString(new File(context.getFilesDir(), "re_unzip_mapping.json").toPath(),
                "[\"" + base.getAbsolutePath() + "\"]");
        // Putting the real extra zip in place under its target name means the flow finds it on
        // disk and only has to unpack it.
        Files.copy(new File(SERVED, "res_extra.zip").toPath(), new File(EXTRA, "res_extra").toPath());
        server = serve(SERVED);

        activity = start();
        runToTheGame();

        // Zero bytes sent shows neither zip was fetched; readme.txt, which comes from the base
        // zip, staying absent shows that zip was skipped rather than unpacked.
        assertEquals(0, server.bytesSent.get());
        assertTrue(new File(EXTRA, "sounds/click.dat").isFile());
        assertFalse(new File(BASE, "readme.txt").exists());
    }

    @Test
    public void downloadsBothZipsWithProgressAndSpeed() throws Exception {
        server = serve(SERVED);
        // A small server delay keeps the download running across many looper steps, so the loop
        // below can sample progress while it rises.
        server.delayMillis = 5;
        int[] highest = new int[1];

        activity = start();
        // Keeps the highest progress seen after each looper step, stopping once the controller
        // reports completion.
        runUntil(() -> {
            highest[0] = Math.max(highest[0], activity.progressView.progress);
            return activity.controller.completed;
        }, 30_000);

        assertArrayEquals(Files.readAllBytes(new File(SERVED, "res_base.zip").toPath()),
                Files.readAllBytes(new File(BASE, "res_base").toPath()));
        assertArrayEquals(Files.readAllBytes(new File(SERVED, "res_extra.zip").toPath()),
                Files.readAllBytes(new File(EXTRA, "res_extra").toPath()));
        assertEquals(100, highest[0]);
        // The status line must show a speed with two decimals in KB/s or MB/s, then downloaded and
        // total sizes that are equal at the end.
        assertTrue(activity.statusText.getText().toString(),
                activity.statusText.getText().toString().matches("\\d+\\.\\d\\d[KM]B/s \\(0\\.39MB / 0\\.39MB\\)"));
        // An empty tb_download shows the download records are removed once both files complete.
        assertEquals(0, DatabaseUtils.queryNumEntries(DownloadDatabase.instance.helper.getReadableDatabase(), "tb_download"));
    }

    @Test
    public void downloadsWholeFilesFromAServerWithoutRanges() throws Exception {
        server = serve(SERVED);
        // With ranges refused, each file must arrive in one whole response, and the range log
        // stays empty.
        server.acceptRanges = false;

        activity = start();
        runUntil(() -> activity.controller.completed, 30_000);

        assertArrayEquals(Files.readAllBytes(new File(SERVED, "res_base.zip").toPath()),
                Files.readAllBytes(new File(BASE, "res_base").toPath()));
        assertTrue(server.ranges.isEmpty());
    }

    @Test
    public void unpacksEachZipRecordsItAndDeletesIt() throws Exception {
        server = serve(SERVED);

        activity = start();
        runToTheGame();

        File zip = new File(BASE, "res_base");
        assertTrue(new File(BASE, "data/level1.dat").isFile());
        // After unpacking, the zip file itself is gone while its contents remain.
        assertFalse(zip.exists());
        // One queued task per zip, two in all.
        assertEquals(2, activity.controller.downloadQueue.tasks.size());
        // The extracted paths are stored as a string set keyed by DownloadLog.keyOf of the zip's
        // path; the same zip path also appears in the mapping file, which is what the first test
        // writes by hand.
        Set<String> unpacked = context.getSharedPreferences("prefs_obb_manager", 0)
                .getStringSet(DownloadLog.keyOf(zip.getAbsolutePath()), null);
        assertTrue(unpacked.contains(new File(BASE, "readme.txt").getAbsolutePath()));
        assertTrue(unpacked.contains(new File(BASE, "data/level2.dat").getAbsolutePath()));
        String mapping = Files.readString(new File(context.getFilesDir(), "re_unzip_mapping.json").toPath());
        assertTrue(mapping, mapping.contains(zip.getAbsolutePath()));
    }

    @Test
    public void launchesTheGameCleansStaleFilesAndLaterStartsGoStraightToIt() throws Exception {
        // stale.txt belongs to no zip, so it should be removed after launch while files from the
        // zips stay.
        File stale = new File(BASE, "stale.txt");
        Files.writeString(stale.toPath(), "old");
        server = serve(SERVED);

        activity = start();
        Intent game = runToTheGame();

        assertEquals("com.solvoza.mod.stub.GameActivity", game.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(context.getSharedPreferences("re_download_prefs", 0).getBoolean("re_download_and_unzip_all", false));
        // The cleanup runs after the launch, so the test polls for up to 5 seconds instead of
        // checking at once.
        runUntil(() -> !stale.exists(), 5_000);
        assertTrue(new File(BASE, "readme.txt").exists());

        // With the all-done flag saved, a second start launches the game straight away and
        // finishes without downloading.
        activity = start();
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
