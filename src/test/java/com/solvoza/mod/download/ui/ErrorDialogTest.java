/*
 * Checks each error dialog the download screen can show, by driving MainActivity against a missing
 * file, a server that is down or cut off, zero free space, a broken zip and a host that never
 * resolves. awaitDialog runs the main looper until activity.dialog is showing and checks its fixed
 * title, message prefix and button label; each test then clicks the button and checks what
 * follows: leaving, closing, or retrying. Timing matters in two tests: retries must happen before
 * the dialog appears, and a dropped connection must be resumed by the task itself without any
 * dialog.
 */
package com.solvoza.mod.download.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rock.paper.scissors.download.TipDialog;

@RunWith(RobolectricTestRunner.class)
public class ErrorDialogTest extends ScreenTestBase {

    /** Waits for the dialog and checks its title, message and button; returns the dialog. */
    private TipDialog awaitDialog(String messageStart, String button, long timeoutMillis) throws Exception {
        runUntil(() -> activity.dialog != null && activity.dialog.isShowing(), timeoutMillis);
        TipDialog dialog = activity.dialog;
        // Every dialog in these tests carries this same title.
        assertEquals("温馨提示", shadowOf(dialog).getTitle().toString());
        assertTrue(dialog.messageView.getText().toString().startsWith(messageStart));
        assertEquals(button, dialog.confirmButton.getText().toString());
        return dialog;
    }

    /**
     * Makes a fresh temporary folder holding one file, so a test can serve chosen content under a
     * chosen name.
     */
    private File folderWith(String name, byte[] content) throws Exception {
        File folder = Files.createTempDirectory("served").toFile();
        Files.write(new File(folder, name).toPath(), content);
        return folder;
    }

    @Test
    public void aMissingFileGivesTheResourceCheckDialogWhoseButtonLeaves() throws Exception {
        // The server runs but holds no files, so the requests fail as missing resources rather
        // than as network errors.
        server = serve(Files.createTempDirectory("empty").toFile());
        activity = start();

        TipDialog dialog = awaitDialog("请前往光环助手下载游戏", "立即跳转", 10_000);
        dialog.confirmButton.performClick();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRefusedConnectionIsRetriedThenTheRetryButtonFinishesOnceTheServerIsBack() throws Exception {
        // No server is started here, so every connection is refused.
        long started = System.currentTimeMillis();
        activity = start();

        TipDialog dialog = awaitDialog("下载错误，可点击重试重新下载", "重试", 30_000);
        // The dialog appearing only after at least 9 seconds shows the refused connection was
        // retried several times first.
        assertTrue(System.currentTimeMillis() - started >= 9_000);
        // The server comes back only after 12 seconds, so the retry button is what starts the
        // download that then completes.
        runUntil(() -> System.currentTimeMillis() - started > 12_000, 15_000);
        server = serve(SERVED);
        dialog.confirmButton.performClick();

        assertFalse(dialog.isShowing());
        runUntil(() -> activity.controller.completed, 20_000);
    }

    @Test
    public void aBlockCutOffMidwayIsRetriedByTheTaskWithoutADialog() throws Exception {
        server = serve(SERVED);
        server.delayMillis = 30;
        activity = start();
        // Waits until both zips have sent a range request, then lets some bytes arrive before
        // cutting the server for one second.
        runUntil(() -> server.ranges.size() == 2, 10_000);
        Thread.sleep(300);

        server.stop();
        Thread.sleep(1_000);
        server = serve(SERVED);

        runUntil(() -> activity.controller.completed, 20_000);
        // A res_base request starting at a nonzero offset shows the task resumed from what it
        // already had instead of starting over.
        assertTrue(server.ranges.stream().anyMatch(range ->
                range.startsWith("/res_base.zip bytes=") && !range.startsWith("/res_base.zip bytes=0-")));
        assertNull(activity.dialog);
    }

    @Test
    public void tooLittleFreeSpaceGivesTheStorageDialogThatOnlyCloses() throws Exception {
        // Registers zero free bytes, so the free-space check fails once the download starts.
        reset(0);
        server = serve(SERVED);
        server.delayMillis = 20;
        activity = start();

        TipDialog dialog = awaitDialog("设备可用空间不足", "确定", 10_000);
        dialog.confirmButton.performClick();

        assertFalse(dialog.isShowing());
        // The storage dialog's button only closes it: the controller stays stopped and the screen
        // stays open.
        assertFalse(activity.controller.running);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aDamagedZipGivesTheUnzipDialogWhoseButtonUnpacksOnceTheZipIsGood() throws Exception {
        // res_base.zip is 5000 zero bytes, which is no zip archive, so it downloads but fails to
        // unpack; the real extra zip is served beside it.
        server = serve(folderWith("res_base.zip", new byte[5000]));
        Files.copy(new File(SERVED, "res_extra.zip").toPath(), new File(server.root, "res_extra.zip").toPath());
        activity = start();

        TipDialog dialog = awaitDialog("解压失败", "重试", 20_000);
        // Replacing the downloaded file with the real zip before clicking lets the retry unpack it
        // and go on to launch the game.
        Files.copy(new File(SERVED, "res_base.zip").toPath(), new File(BASE, "res_base").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        dialog.confirmButton.performClick();

        // Read from the application's shadow, where the launch shows up here.
        runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null, 20_000);
        assertTrue(new File(BASE, "data/level1.dat").isFile());
    }

    @Test
    public void anUnknownHostGivesTheNetworkDialogWhoseButtonRetries() throws Exception {
        server = serve(SERVED);
        // Both zips redirect to a host under the reserved .invalid domain, which never resolves,
        // so the error is an unknown host.
        server.redirects.put("/res_base.zip", "http://resources.invalid/res_base.zip");
        server.redirects.put("/res_extra.zip", "http://resources.invalid/res_extra.zip");
        activity = start();

        TipDialog dialog = awaitDialog("网络异常，请检查网络后重试", "重试", 30_000);
        dialog.confirmButton.performClick();

        assertFalse(dialog.isShowing());
        // Clicking retry closes the dialog and sets the controller running again.
        assertTrue(activity.controller.running);
    }
}
