package rock.paper.scissors.download;

import android.view.WindowManager;

/**
 * Lets the window draw into the display cutout on the short edges.
 */
public abstract class DisplayCutoutHelper {
    public static void applyCutoutMode(WindowManager.LayoutParams params) {
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
