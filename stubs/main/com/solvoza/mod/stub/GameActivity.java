/*
 * Stand-in for the game activity that the download config names: the game is outside this
 * program, so this screen only says that it was started.
 */
package com.solvoza.mod.stub;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public final class GameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("game started");
        setContentView(text);
    }
}
