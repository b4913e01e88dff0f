/*
 * Builds a full-screen download screen entirely in code and drives a ResourceDownloader through
 * it. onCreate creates the controller, registers itself as its UI callback and prepares tasks. It
 * then copies the screen orientation of the activity named in the manifest, builds the view tree
 * and only then starts the download. onConfigurationChanged reapplies the orientation-dependent
 * background and margins to views that onCreate stored in fields, so it depends on onCreate having
 * completed. showDialog lazily creates one TipDialog that is reused across calls and dismissed in
 * onDestroy.
 */
package com.solvoza.mod.download.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import rock.paper.scissors.download.ActionClickListener;
import rock.paper.scissors.download.Analytics;
import rock.paper.scissors.download.ConfirmClickListener;
import rock.paper.scissors.download.DisplayCutoutHelper;
import rock.paper.scissors.download.ProgressBarView;
import rock.paper.scissors.download.Marker;
import rock.paper.scissors.download.ResourceDownloader;
import rock.paper.scissors.download.TipDialog;

public final class MainActivity
extends Activity
implements Marker
{

    /**
     * Assigned in the static block rather than at the declaration, so it is not a compile-time
     * constant, and other classes read it at run time instead of inlining 0.
     */
    public static final int DEFAULT_VALUE;

    static
    {
        DEFAULT_VALUE = 0;
    }

    public final Analytics helper = new Analytics();

    /**
     * Stored so that later callbacks and onConfigurationChanged can reach the views; these fields
     * stay null if onCreate finishes early because the manifest activity was not found.
     */
    public FrameLayout rootLayout;
    public LinearLayout bottomBar;
    public ProgressBarView progressView;
    public TextView statusText;
    public TextView pauseButton;

    public TextView subtitleText;

    public LinearLayout contentLayout;

    public TipDialog dialog;

    public ResourceDownloader controller;


    @Override
    public final void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Orientation is inferred from the pixel sizes alone: a square screen (width equal to
        // height) takes the portrait branch here and in every margin choice below.
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;

        String uri = width > height ? "ml_assets/download/bg_landscape.webp" : "ml_assets/download/bg_portrait.webp";

        Drawable background = null;
        try (InputStream in = getAssets().open(uri))
        {
            background = Drawable.createFromStream(in, null);
        }
        catch (IOException e)
        {
        }
        // If the asset cannot be opened, background stays null, so the previous background is
        // cleared rather than kept.
        rootLayout.setBackground(background);
        
        // Edits the existing params in place. The dp values must match those used in onCreate
        // (60/116 bottom, 64/200 top); for example, at density 2.0 the portrait bottom margin is
        // 116 dp = 232 px.
        ViewGroup.MarginLayoutParams barParams = (ViewGroup.MarginLayoutParams) bottomBar.getLayoutParams();
        barParams.bottomMargin = (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                width > height ? 60 : 116, getResources().getDisplayMetrics());

        ViewGroup.MarginLayoutParams contentParams = (ViewGroup.MarginLayoutParams) contentLayout.getLayoutParams();
        contentParams.topMargin = (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                width > height ? 64 : 200, getResources().getDisplayMetrics());
    }


    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Order matters: controller.manifest is read a few steps below, after prepareTasks, so the
        // controller must be created and prepared before the orientation lookup.
        controller = new ResourceDownloader(this);
        controller.uiCallback = this;
        controller.prepareTasks();

        // Window features must be requested before setContentView, which is why this runs before
        // any view is built.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A ColorDrawable created without a color is fully transparent, so only rootLayout's
        // background shows.
        getWindow().getDecorView().setBackground(new ColorDrawable());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            // The attributes are read, adjusted by the helper and written back with setAttributes
            // so the window applies the change; the API level check limits this to Android P and
            // later.
            WindowManager.LayoutParams params = getWindow().getAttributes();
            DisplayCutoutHelper.applyCutoutMode(params);
            getWindow().setAttributes(params);
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // OR-ing with the current flags keeps any bits already set; immersive sticky lets the
        // system bars reappear briefly on a swipe and then hide again.
        getWindow().getDecorView().setSystemUiVisibility(
            getWindow().getDecorView().getSystemUiVisibility() |
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        try
        {
            // Resolves the activity named by the manifest within this package and copies its
            // declared screenOrientation, so this screen uses the same orientation. If it is not
            // found, the activity finishes and returns before any view is created.
            ComponentName cn = new ComponentName(this, controller.manifest.getClassName());
            ActivityInfo ai = getPackageManager().getActivityInfo(cn, 0);

            setRequestedOrientation(ai.screenOrientation);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();

            finish();
            return;
        }

        rootLayout = new FrameLayout(this);
        rootLayout.setClipChildren(false);
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;

        String uri = width > height ? "ml_assets/download/bg_landscape.webp" : "ml_assets/download/bg_portrait.webp";

        Drawable background = null;
        try (InputStream in = getAssets().open(uri))
        {
            background = Drawable.createFromStream(in, null);
        }
        catch (IOException e)
        {
        }
        rootLayout.setBackground(background);

        // The dp values are converted to pixels and truncated by the cast; at density 3.0, 40 dp
        // gives a 120 px logo and 32 dp gives a 96 px margin from the top-start corner.
        int logoSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                                                       getResources().getDisplayMetrics());
        int logoMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32,
                                                         getResources().getDisplayMetrics());

        ImageView logoView = new ImageView(this);
        Drawable logo = null;
        try (InputStream in = getAssets().open("ml_assets/download/mars_logo.webp"))
        {
            logo = Drawable.createFromStream(in, null);
        }
        catch (IOException e)
        {
        }
        // A missing logo asset leaves the drawable null, so the ImageView still takes its 40 dp
        // square but shows nothing.
        logoView.setImageDrawable(logo);
        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(logoSize, logoSize);
        logoParams.gravity = Gravity.START | Gravity.TOP;
        logoParams.topMargin = logoMargin;
        logoParams.leftMargin = logoMargin;
        rootLayout.addView(logoView, logoParams);

        contentLayout = new LinearLayout(this);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        contentParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // Same 64/200 dp rule that onConfigurationChanged reapplies; the column holds the app
        // icon, app label and subtitle stacked vertically.
        contentParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                                width > height ? 64 : 200,
                                                                getResources().getDisplayMetrics());
        rootLayout.addView(contentLayout, contentParams);

        int appIconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,
                                                          getResources().getDisplayMetrics());
        ImageView appIcon = new ImageView(this);
        String packageName = getPackageName();
        PackageManager pkgManager = getPackageManager();
        Drawable icon = null;
        try
        {
            // The icon and label are read from this app's own package info; on lookup failure the
            // icon stays null and the label stays empty.
            ApplicationInfo appInfo = pkgManager.getApplicationInfo(packageName, 0);
            icon = appInfo.loadIcon(pkgManager);
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(appIconSize, appIconSize);
        appIcon.setImageDrawable(icon);
        contentLayout.addView(appIcon, iconParams);

        int titleMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                                                          getResources().getDisplayMetrics());
        TextView appName = new TextView(this);
        String pkgName = getPackageName();
        PackageManager pkg = getPackageManager();
        String appName2 = "";
        try
        {
            appName2 = pkg.getApplicationInfo(pkgName, 0).loadLabel(pkg).toString();
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        appName.setText(appName2);
        appName.setTextColor(Color.WHITE);
        // Sizes are in sp. Because getResources resets the configuration to defaults, the font
        // scale is 1, so these texts do not follow the system font-size setting.
        appName.setTextSize(16);
        LinearLayout.LayoutParams appNameParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        appNameParams.topMargin = titleMargin;
        contentLayout.addView(appName, appNameParams);

        int subtitleMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                                                             getResources().getDisplayMetrics());
        // Kept in a field and left without text here, so the subtitle is blank until something
        // sets it later.
        subtitleText = new TextView(this);
        subtitleText.setTextColor(Color.WHITE);
        subtitleText.setTextSize(12);
        LinearLayout.LayoutParams subtitleReflexParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        subtitleReflexParams.topMargin = subtitleMargin;
        contentLayout.addView(subtitleText, subtitleReflexParams);

        // A horizontal bar pinned bottom-center: a vertical column with the progress bar and
        // status text on the left, then the pause button on the right.
        bottomBar = new LinearLayout(this);
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setClipChildren(false);
        bottomBar.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        barParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        barParams.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                                 width > height ? 60 : 116,
                                                                 getResources().getDisplayMetrics());
        rootLayout.addView(bottomBar, barParams);
        LinearLayout progressContainer = new LinearLayout(this);
        progressContainer.setClipChildren(false);
        progressContainer.setOrientation(LinearLayout.VERTICAL);
        progressContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);


        bottomBar.addView(progressContainer, containerParams);
        progressView = new ProgressBarView(this);
        progressView.setProgressTextColor(Color.WHITE);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);


        progressContainer.addView(progressView, progressParams);




        statusText = new TextView(this);
        statusText.setTextColor(Color.WHITE);
        statusText.setTextSize(12);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = subtitleMargin;
        progressContainer.addView(statusText, statusParams);




        pauseButton = new TextView(this);
        pauseButton.setTextSize(12);
        pauseButton.setText("暂停");
        pauseButton.setTextColor(Color.WHITE);
        pauseButton.setGravity(Gravity.CENTER);
        // The listener gets this activity and the integer 0; the click handling itself lives in
        // ActionClickListener.
        pauseButton.setOnClickListener(new ActionClickListener(this, 0));

        GradientDrawable buttonBg = new GradientDrawable();
        // A 100 dp radius is larger than half of the 28 dp button height, so GradientDrawable
        // clamps it and draws a pill with fully rounded ends.
        buttonBg
            .setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics()));
        buttonBg.setColor(Color.parseColor("#2496FF"));
        pauseButton.setBackground(buttonBg);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics()),
            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, getResources().getDisplayMetrics()));
        buttonParams.leftMargin = (int) TypedValue
            .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        // Pushes the button down by half of the progress view's text gap plus text height. The
        // cast applies to the sum before the integer division, so a gap of 10 and a height of 31
        // give 41 / 2 = 20 px.
        buttonParams.topMargin = (int) (progressView.getTextGap() + progressView.getTextBounds().height()) / 2;

        bottomBar.addView(pauseButton, buttonParams);

        // Attached in one step after the whole tree is built; rootParams fills the window.
        setContentView(rootLayout, rootParams);

        // Started last, so every view field and the callback wiring are in place before any
        // download work begins.
        controller.beginDownload();
    }

    /**
     * Shows the message with one button; the listener and the dismiss flag are wrapped together in
     * a new ConfirmClickListener.
     */
    public final void showDialog(String message, String buttonText, boolean dismiss, ActionClickListener listener)
    {
        if (dialog == null)
        {
            dialog = new TipDialog(this);
        }
        // The heading is always this fixed string, whatever the arguments are.
        dialog.setTitle("温馨提示");

        // The dialog's views may not exist yet; then the values are stored until they are created
        TipDialog messageDialog = dialog;
        TextView messageView = messageDialog.messageView;
        if (messageView == null)
        {
            messageDialog.pendingMessage = message;
        }
        else
        {
            messageView.setText(message);
        }

        // Same deferral as the message: if the button view is not created yet, the text waits in
        // pendingButtonText.
        TipDialog buttonDialog = dialog;
        TextView confirmButton = buttonDialog.confirmButton;
        if (confirmButton == null)
        {
            buttonDialog.pendingButtonText = buttonText;
        }
        else
        {
            confirmButton.setText(buttonText);
        }

        TipDialog listenerDialog = dialog;
        // A new listener is built on every call and replaces the one from any earlier call, so
        // only the most recent listener and flag are active.
        ConfirmClickListener confirmListener = new ConfirmClickListener(this, listener, dismiss);
        View confirmView = listenerDialog.confirmButton;
        if (confirmView == null)
        {
            listenerDialog.pendingClickListener = confirmListener;
        }
        else
        {
            confirmView.setOnClickListener(confirmListener);
        }
        // The same dialog instance is reshown with the updated text rather than a new one being
        // stacked.
        dialog.show();
    }

    @Override
    public final Resources getResources()
    {
        // Every call resets the Resources configuration to default values before returning it,
        // including the font scale of 1. Since onCreate and onConfigurationChanged call this for
        // each dimension, the reset is repeated many times.
        Resources res = super.getResources();
        Configuration newConfig = new Configuration();
        newConfig.setToDefaults();
        res.updateConfiguration(newConfig, res.getDisplayMetrics());
        return res;
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();
        // The dialog is null if showDialog was never called; dismissing it here avoids a
        // leaked-window error when the activity is destroyed while it is showing.
        if (dialog != null)
        {
            dialog.dismiss();
        }
    }
}
