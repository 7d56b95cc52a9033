/*
 * Gives the app's screens a shared lifecycle. onCreate calls the subclass's setContentView, then
 * sets up the action bar from isToolbarEnabled, isDetailActivity and isParentReachable, and
 * colours the status bar unless the subclass opts out. onPostCreate runs after the subclass's own
 * onCreate: it resolves the toolbar theme's colours, passes them to onToolbarSwatchReady, then
 * posts onDelayedAdLoad so it runs on a later turn of the main thread. Subclasses supply their
 * layout, names and parent list through the abstract methods and override only the hooks they
 * need.
 */
package com.Minevia.music;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view, the action bar (title, home-as-up) and
 * hands the toolbar theme's colours to the screen once it is created.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    /** The screen's title and kind, as a screen names itself. */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** The activity classes (relative to the package) of the app's screen list. */
    public abstract String[] getParentClassNamesArray();

    /** False lets the base colour the status bar from the theme's colorPrimaryDark. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** A detail screen always offers the up button. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** Whether there is a parent screen to go up to (shown as home-as-up). */
    protected boolean isParentReachable() {
        return false;
    }

    /** Whether the action bar is shown. */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Called once the screen has been laid out, to (re)load its ads. */
    public void onDelayedAdLoad() {
    }

    /**
     * Called after onCreate with the toolbar theme's background and text colours, -1 for a
     * colour the theme does not give.
     */
    protected void onToolbarSwatchReady(int backgroundColour, int textColour) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs first so the screen's layout exists before the action bar is looked up below.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // Up is shown when either a detail screen or a reachable parent asks for it; both
                // default to false, so a plain screen shows no up arrow.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }

        // setStatusBarColor exists only from API 21 (Lollipop), hence the version check; a
        // subclass returning true keeps the window colour to itself.
        if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int statusColour = ThemeUtils.getAttributeColor(this, R.attr.colorPrimaryDark);
            // A resolved colour of 0 leaves the status bar as it is; this also skips a fully
            // transparent colour, which is 0 as well.
            if (statusColour != 0) {
                getWindow().setStatusBarColor(statusColour);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The subclass's onCreate has built its views by now.
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        // A theme id of 0 means the attribute gave no resource; the hook still runs, with -1 for
        // both colours, so a subclass is called on every creation.
        if (themeId != 0) {
            ThemeUtils.Swatch swatch = ThemeUtils.getThemeSwatch(this, themeId);
            onToolbarSwatchReady(swatch.background, swatch.text);
        } else {
            onToolbarSwatchReady(-1, -1);
        }

        // Posting defers the ad load until the current creation steps have finished; the
        // isFinishing check skips it when the screen was closed in the meantime.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** Sets the title shown in the action bar. */
    protected void setToolbarTitle(int titleId) {
        // Falls back to the activity's own title when there is no support action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /**
     * Finishes a screen's options menu once it has inflated its own items. The base adds no
     * items (no drawer or search), so addBaseItems has nothing to add; the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // The result is the framework's answer for this menu, which decides whether the menu is
        // shown.
        return super.onCreateOptionsMenu(menu);
    }

    public static class NavigationHelper {
        /**
         * True when the activity declares a parent activity to go up to. The navigation style
         * (e.g. "material") does not change the answer.
         */
        public boolean isParentReachable(Activity activity, String navigationStyle) {
            // getParentActivityName reads the parent declared for the activity in the manifest;
            // null means there is none.
            return NavUtils.getParentActivityName(activity) != null;
        }
    }
}
