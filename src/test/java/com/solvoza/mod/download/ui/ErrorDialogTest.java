package com.solvoza.mod.download.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.solvoza.mod.stub.FileServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rock.paper.scissors.download.TipDialog;

@RunWith(RobolectricTestRunner.class)
public class ErrorDialogTest {
    private static final File SERVED = new File("stubs/served");
    private FileServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Screens.reset(1L << 30);
    }

    @After
    public void tearDown() {
        Screens.stop(activity, server);
    }

    /** Waits for the dialog and checks its title, message and button; returns the dialog. */
    private TipDialog awaitDialog(String messageStart, String button, long timeoutMillis) throws Exception {
        Screens.runUntil(() -> activity.dialog != null && activity.dialog.isShowing(), timeoutMillis);
        TipDialog dialog = activity.dialog;
        assertEquals("温馨提示", shadowOf(dialog).getTitle().toString());
        assertTrue(dialog.messageView.getText().toString().startsWith(messageStart));
        assertEquals(button, dialog.confirmButton.getText().toString());
        return dialog;
    }

    private File folderWith(String name, byte[] content) throws Exception {
        File folder = Files.createTempDirectory("served").toFile();
        Files.write(new File(folder, name).toPath(), content);
        return folder;
    }

    @Test
    public void aMissingFileGivesTheResourceCheckDialogWhoseButtonLeaves() throws Exception {
        server = Screens.serve(Files.createTempDirectory("empty").toFile());
        activity = Screens.start();

        TipDialog dialog = awaitDialog("请前往光环助手下载游戏", "立即跳转", 10_000);
        dialog.confirmButton.performClick();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRefusedConnectionIsRetriedThenTheRetryButtonFinishesOnceTheServerIsBack() throws Exception {
        long started = System.currentTimeMillis();
        activity = Screens.start();

        TipDialog dialog = awaitDialog("下载错误，可点击重试重新下载", "重试", 30_000);
        assertTrue(System.currentTimeMillis() - started >= 9_000);
        Screens.runUntil(() -> System.currentTimeMillis() - started > 12_000, 15_000);
        server = Screens.serve(SERVED);
        dialog.confirmButton.performClick();

        assertFalse(dialog.isShowing());
        Screens.runUntil(() -> activity.controller.completed, 20_000);
    }

    @Test
    public void aBlockCutOffMidwayIsRetriedByTheTaskWithoutADialog() throws Exception {
        server = Screens.serve(SERVED);
        server.delayMillis = 30;
        activity = Screens.start();
        Screens.runUntil(() -> server.ranges.size() == 2, 10_000);
        Thread.sleep(300);

        server.stop();
        Thread.sleep(1_000);
        server = Screens.serve(SERVED);

        Screens.runUntil(() -> activity.controller.completed, 20_000);
        assertTrue(server.ranges.stream().anyMatch(range ->
                range.startsWith("/res_base.zip bytes=") && !range.startsWith("/res_base.zip bytes=0-")));
        assertNull(activity.dialog);
    }

    @Test
    public void tooLittleFreeSpaceGivesTheStorageDialogThatOnlyCloses() throws Exception {
        Screens.reset(0);
        server = Screens.serve(SERVED);
        server.delayMillis = 20;
        activity = Screens.start();

        TipDialog dialog = awaitDialog("设备可用空间不足", "确定", 10_000);
        dialog.confirmButton.performClick();

        assertFalse(dialog.isShowing());
        assertFalse(activity.controller.running);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aDamagedZipGivesTheUnzipDialogWhoseButtonUnpacksOnceTheZipIsGood() throws Exception {
        server = Screens.serve(folderWith("res_base.zip", new byte[5000]));
        Files.copy(new File(SERVED, "res_extra.zip").toPath(), new File(server.root, "res_extra.zip").toPath());
        activity = Screens.start();

        TipDialog dialog = awaitDialog("解压失败", "重试", 20_000);
        Files.copy(new File(SERVED, "res_base.zip").toPath(), new File(Screens.BASE, "res_base").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        dialog.confirmButton.performClick();

        Screens.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null, 20_000);
        assertTrue(new File(Screens.BASE, "data/level1.dat").isFile());
    }

    @Test
    public void anUnknownHostGivesTheNetworkDialogWhoseButtonRetries() throws Exception {
        server = Screens.serve(SERVED);
        server.redirects.put("/res_base.zip", "http://resources.invalid/res_base.zip");
        server.redirects.put("/res_extra.zip", "http://resources.invalid/res_extra.zip");
        activity = Screens.start();

        TipDialog dialog = awaitDialog("网络异常，请检查网络后重试", "重试", 30_000);
        dialog.confirmButton.performClick();

        assertFalse(dialog.isShowing());
        assertTrue(activity.controller.running);
    }
}
