/*
 * Builds its views in code on first show: a vertical layout with 16 dp padding, holding the
 * message and a rounded blue button. The pending fields are read only in onCreate, so callers set
 * them before show. Later changes must go to messageView and confirmButton directly. The dialog
 * cannot be closed with back or an outside touch.
 */
package rock.paper.scissors.download;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A message with one button. Its views are made when it is first shown; text and listener given
 * before that wait in the pending fields.
 */
public final class TipDialog extends Dialog {
    public TextView messageView;
    public TextView confirmButton;
    public String pendingMessage;
    public String pendingButtonText;
    public View.OnClickListener pendingClickListener;

    public TipDialog(Context context) {
        super(context);
        setCancelable(false);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        // 16 dp is converted to pixels for the screen's density. On a 3x screen the padding is 48
        // px, the button's vertical padding 24 px and its corner radius 48 px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        messageView = new TextView(context);
        // A null pending message leaves the text view empty.
        messageView.setText(pendingMessage);
        layout.addView(messageView);

        confirmButton = new TextView(context);
        confirmButton.setText(pendingButtonText);
        confirmButton.setTextColor(Color.WHITE);
        confirmButton.setGravity(Gravity.CENTER);
        confirmButton.setPadding(padding, padding / 2, padding, padding / 2);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(padding);
        background.setColor(Color.parseColor("#2496FF"));
        confirmButton.setBackground(background);
        // With no pending listener, the button is clickable but a click does nothing.
        confirmButton.setOnClickListener(pendingClickListener);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = padding;
        // MATCH_PARENT makes the button span the layout's full width, below the message by one
        // padding.
        layout.addView(confirmButton, buttonParams);

        setContentView(layout);
    }
}
