/*
 * Checks that a download can be paused and resumed from the screen, and that after the app is
 * stopped a new start fetches only the missing bytes. Each test serves the files slowly, reaches
 * into the controller's tasks to read how far res_base has got, and reads the server's range log
 * to see which bytes were asked for again. The restart test also reads the saved row in
 * tb_download before reopening the database as a new process would.
 */
package com.solvoza.mod.download.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.solvoza.mod.lib.ndownload.DownloadEntry;

import rock.paper.scissors.download.DownloadDatabase;
import rock.paper.scissors.download.FileEntry;

@RunWith(RobolectricTestRunner.class)
public class PauseResumeTest extends ScreenTestBase {

    /**
     * The 30 ms delay keeps downloads running long enough to pause or stop them midway.
     */
    @Before
    public void serveSlowly() throws Exception {
        server = serve(SERVED);
        server.delayMillis = 30;
    }

    private void assertDownloaded() throws Exception {
        assertArrayEquals(Files.readAllBytes(new File(SERVED, "res_base.zip").toPath()),
                Files.readAllBytes(new File(BASE, "res_base").toPath()));
    }

    /**
     * Walks the controller's tasks to find the one whose file name is res_base and returns its
     * entry, failing if there is none.
     */
    private DownloadEntry baseEntry() {
        for (FileEntry entry : (Iterable<FileEntry>) activity.controller.downloadTasks) {
            if (entry.task.request.fileName.equals("res_base")) {
                return entry.task.entry;
            }
        }
        throw new AssertionError("no download of res_base");
    }

    @Test
    public void pauseStopsTheBytesAndResumeFinishes() throws Exception {
        activity = start();
        runUntil(() -> baseEntry().currentLength > 100_000, 10_000);

        // Pausing switches the label; after 300 ms for data in flight to settle, the length must
        // not move over the next 500 ms.
        activity.pauseButton.performClick();
        assertEquals("继续", activity.pauseButton.getText().toString());
        Thread.sleep(300);
        long paused = baseEntry().currentLength;
        Thread.sleep(500);
        assertEquals(paused, baseEntry().currentLength);

        activity.pauseButton.performClick();
        assertEquals("暂停", activity.pauseButton.getText().toString());
        runUntil(() -> activity.controller.completed, 20_000);
        assertDownloaded();
        // Resuming must ask for the bytes from exactly the paused length onward.
        assertTrue(server.ranges.contains("/res_base.zip bytes=" + paused + "-" + new File(SERVED, "res_base.zip").length()));
    }

    @Test
    public void aRestartDownloadsOnlyWhatIsMissingInBlocks() throws Exception {
        // The gate holds the server until every task's block length is set to 100,000 bytes, so
        // the file is split into several blocks.
        server.gate = new CountDownLatch(1);
        activity = start();
        for (FileEntry entry : (Iterable<FileEntry>) activity.controller.downloadTasks) {
            entry.task.mBlockLength = 100_000;
        }
        server.gate.countDown();
        runUntil(() -> baseEntry().currentLength > 200_000, 10_000);
        // Stops the tasks but leaves the server running; the wait gives the saved state time to
        // land in the database.
        stop(activity, null);
        Thread.sleep(500);

        long saved;
        try (Cursor row = DownloadDatabase.instance.helper.getReadableDatabase().rawQuery(
                "SELECT blockCount, currentLength, blockCompletions FROM tb_download WHERE url LIKE ?",
                new String[] {"%res_base.zip"})) {
            assertTrue(row.moveToNext());
            // Four blocks of 100,000 bytes mean res_base is between 300,001 and 400,000 bytes
            // long; at least one block is marked complete.
            assertEquals(4, row.getInt(0));
            saved = row.getLong(1);
            assertTrue(row.getString(2).contains("true"));
        }
        long size = new File(SERVED, "res_base.zip").length();
        assertTrue(saved < size);
        server.ranges.clear();

        // Dropping the instance makes the next start reopen the database from disk.
        DownloadDatabase.instance = null;
        activity = start();
        runUntil(() -> activity.controller.completed, 20_000);

        assertDownloaded();
        long fetched = 0;
        for (String range : server.ranges) {
            if (range.startsWith("/res_base.zip")) {
                // Adds up each res_base range as end minus start plus one, with the end clipped to
                // the last byte; for example bytes=200000-299999 adds 100,000.
                String[] bounds = range.substring(range.indexOf('=') + 1).split("-");
                fetched += Math.min(Long.parseLong(bounds[1]), size - 1) - Long.parseLong(bounds[0]) + 1;
            }
        }
        // The total fetched must equal exactly the bytes missing at the stop.
        assertEquals(size - saved, fetched);
    }
}
