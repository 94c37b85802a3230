// Stand-in for the unserved ImmersionBar library (com.gyf.barlibrary): collects status / navigation bar
// settings for an activity's window and applies them on init(): content laid out under a coloured (by
// default transparent) status bar, dark status bar icons, navigation bar colour, full screen, hidden bars,
// and whether the page (the fragment's view, else the activity's content) keeps clear of the system bars.
package com.gyf.barlibrary;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

public class ImmersionBar {
    private Activity activity;
    private Fragment fragment;
    private int statusBarColor = Color.TRANSPARENT;
    private Integer navigationBarColor;
    private float statusBarAlpha;
    private boolean darkFont;
    private boolean fullScreen;
    private Boolean fits;
    private BarHide barHide = BarHide.FLAG_SHOW_BAR;

    private ImmersionBar(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public static ImmersionBar with(Activity activity) {
        return new ImmersionBar(activity, null);
    }

    public static ImmersionBar with(Activity activity, Fragment fragment) {
        return new ImmersionBar(activity, fragment);
    }

    public ImmersionBar statusBarColor(@ColorRes int color) {
        statusBarColor = ContextCompat.getColor(activity, color);
        return this;
    }

    /** How far the status bar colour is darkened (0 none, 1 black). */
    public ImmersionBar statusBarAlpha(float alpha) {
        statusBarAlpha = alpha;
        return this;
    }

    public ImmersionBar statusBarDarkFont(boolean dark) {
        darkFont = dark;
        return this;
    }

    public ImmersionBar navigationBarColor(@ColorRes int color) {
        navigationBarColor = ContextCompat.getColor(activity, color);
        return this;
    }

    public ImmersionBar fullScreen(boolean full) {
        fullScreen = full;
        return this;
    }

    public ImmersionBar hideBar(BarHide hide) {
        barHide = hide;
        return this;
    }

    public ImmersionBar fitsSystemWindows(boolean fitsSystemWindows) {
        fits = fitsSystemWindows;
        return this;
    }

    public void init() {
        Window window = activity.getWindow();
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (fullScreen) flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        if (barHide == BarHide.FLAG_HIDE_BAR)
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        if (darkFont) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.getDecorView().setSystemUiVisibility(flags);
        window.setStatusBarColor(ColorUtils.blendARGB(statusBarColor, Color.BLACK, statusBarAlpha));
        if (navigationBarColor != null) window.setNavigationBarColor(navigationBarColor);
        if (fits != null) {
            View page = fragment != null && fragment.getView() != null ? fragment.getView()
                    : ((ViewGroup) window.getDecorView().findViewById(android.R.id.content)).getChildAt(0);
            if (page != null) {
                page.setFitsSystemWindows(fits);
                ViewCompat.requestApplyInsets(page);
            }
        }
    }

    /** Drops the references to the page once it is gone. */
    public void destroy() {
        activity = null;
        fragment = null;
    }
}
