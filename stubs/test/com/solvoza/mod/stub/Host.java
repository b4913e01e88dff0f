/*
 * The start: does the host's part for the program on this machine. It serves the config's zips
 * from stubs/served on localhost:18765, gives the device free space, starts MainActivity under
 * Robolectric, runs its main looper and prints what the screen shows until the game activity is
 * started, then the files that were unpacked. Run: mvn -q test -Dtest=Host
 */
package com.solvoza.mod.stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.solvoza.mod.download.ui.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class Host {
    @Test
    public void run() throws Exception {
        FileServer server = new FileServer(new File("stubs/served"), 18765);
        server.delayMillis = 20;
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String shown = "";
        Intent game = null;
        for (long end = System.currentTimeMillis() + 60_000; game == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            String now = activity.subtitleText.getText() + " | " + activity.statusText.getText() + " | "
                    + activity.progressView.progress + "%";
            if (!now.equals(shown)) {
                System.out.println(now);
                shown = now;
            }
            game = shadowOf(activity).getNextStartedActivity();
        }
        server.stop();
        System.out.println(game == null ? "the game was not started" : "started " + game.getComponent().getClassName());
        for (String folder : new String[] {"target/game/base", "target/game/extra"}) {
            try (Stream<Path> files = Files.walk(new File(folder).toPath())) {
                files.filter(Files::isRegularFile).forEach(path -> System.out.println("unpacked " + path));
            }
        }
    }
}
