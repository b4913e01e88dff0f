package rock.paper.scissors.download;

import android.view.View;

import com.solvoza.mod.download.ui.MainActivity;

/**
 * The screen's actions: 0 pauses or resumes the downloads, 1 and 3 resume them after an error,
 * 2 leaves the screen, 4 does nothing past closing the dialog, 5 starts the screen again so that
 * what is left is unpacked again.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int action;

    public ActionClickListener(MainActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        ResourceDownloader controller = activity.controller;
        switch (action) {
            case 0:
                if (controller.running) {
                    controller.pauseAll();
                    activity.pauseButton.setText("继续");
                } else {
                    controller.beginDownload();
                    activity.pauseButton.setText("暂停");
                }
                break;
            case 1:
            case 3:
                controller.beginDownload();
                activity.pauseButton.setText("暂停");
                break;
            case 2:
                activity.finish();
                break;
            case 5:
                activity.recreate();
                break;
            default:
                break;
        }
    }
}
