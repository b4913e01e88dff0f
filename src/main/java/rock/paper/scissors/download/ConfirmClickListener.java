/*
 * Wraps an ActionClickListener so that one click on the activity's dialog button can close the
 * dialog and then run a screen action. The dismiss step comes first, and the action then gets the
 * same clicked view.
 */
package rock.paper.scissors.download;

import android.view.View;

import com.solvoza.mod.download.ui.MainActivity;

/**
 * The dialog's button: closes the dialog when dismiss is set, then runs the action.
 */
public final class ConfirmClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final ActionClickListener listener;
    public final boolean dismiss;

    public ConfirmClickListener(MainActivity activity, ActionClickListener listener, boolean dismiss) {
        this.activity = activity;
        this.listener = listener;
        this.dismiss = dismiss;
    }

    @Override
    public final void onClick(View view) {
        if (dismiss) {
            // activity.dialog must already be set when dismiss is true; a null dialog throws here,
            // and the action never runs.
            activity.dialog.dismiss();
        }
        listener.onClick(view);
    }
}
