/*
 * Gives every screen the same startup order: the subclass's setContentView hook runs inside
 * onCreate, and only after that are the toolbar, the Up arrow and the status bar colour set.
 * Subclasses change behaviour by overriding the protected hooks, which by default give a toolbar,
 * no parent classes and no detail mode. The handler and the adLoadScheduled flag link onResume,
 * onDelayedAdLoad and onDestroy. ParentResolver serves both the Up-arrow decision in onCreate and
 * the Up handling in onOptionsItemSelected, so both always agree on whether a parent exists.
 */
package com.jalvomex.ostdragonball;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens. onCreate sets the screen's content (the setContentView() hook) and makes
 * its toolbar (@id/toolbar) the action bar. Once the screen is created it reports the toolbar's
 * colour (onToolbarSwatchReady), and after it is shown onDelayedAdLoad runs once. Up leads to the
 * first of the screen's parent classes that the app declares, or back for a detail screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final String TAG = "AndromoActivity";
    /**
     * Delay between the first onResume and onDelayedAdLoad, 1000 ms, which is one second.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    /** Finds which of a screen's parent classes the app declares as activities. */
    public static class ParentResolver {
        /**
         * True when one of the activity's parent classes is declared. The style names the kind of
         * navigation asking.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            // Up counts as reachable when findParent resolves any declared class. An empty or null
            // class list gives false.
            return findParent(activity) != null;
        }

        /**
         * Tries the class names in array order and returns the first one the package manager knows
         * as an activity of this package. Returns null when the array is null or empty, or when no
         * name resolves.
         */
        ComponentName findParent(AndromoActivity activity) {
            String[] classNames = activity.getParentClassNamesArray();
            if (classNames != null) {
                for (String className : classNames) {
                    ComponentName component = new ComponentName(activity, className);
                    try {
                        // getActivityInfo throws NameNotFoundException for an undeclared
                        // component, so a normal return proves the class is declared. The returned
                        // info itself is not needed.
                        activity.getPackageManager().getActivityInfo(component, 0);
                        return component;
                    }
                    catch (PackageManager.NameNotFoundException e) {
                        // A missing parent is only logged at debug level, and the loop goes on to
                        // the next name.
                        Log.d(TAG, "No parent " + className);
                    }
                }
            }
            return null;
        }
    }

    /**
     * Built with the no-argument constructor while the activity is constructed, so its callbacks
     * run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set on the first onResume and never cleared, so pausing and resuming the same instance does
     * not post the ad load again.
     */
    private boolean adLoadScheduled;

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content must be in place before findViewById, otherwise the toolbar lookup below
        // finds nothing and no action bar is installed.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // The arrow shows for detail screens, which finish on Up, or when
                    // isParentReachable reports a declared parent. Otherwise it stays hidden.
                    actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
                }
            }
        }
        // setStatusBarColor exists only from API 21 on, so older versions keep the theme's status
        // bar.
        if (!getHandleCustomWindowColor() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimaryDark));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled() && (findViewById(R.id.toolbar) != null)) {
            // The theme colour is passed as -1, meaning unknown, so a subclass such as Audio316474
            // derives its accent from the toolbar theme itself.
            onToolbarSwatchReady(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary), -1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "screen " + getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!adLoadScheduled) {
            adLoadScheduled = true;
            handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the runnable before super.onDestroy stops a still-pending ad load from running
        // on a destroyed activity.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Sets the screen's content view. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the screen colours the window itself; otherwise the status bar takes colorPrimaryDark. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The class names of the screens Up may lead to, first found first. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** A detail screen goes back on Up. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** The toolbar's background colour and its theme colour; -1 for one that is not known. */
    protected void onToolbarSwatchReady(int backColor, int themeColor) {
    }

    /** Runs once, shortly after the screen is first shown. */
    public void onDelayedAdLoad() {
        // Removes any other queued copy of the runnable. Audio316474 calls this through super
        // before loading its banner.
        handler.removeCallbacks(delayedAdLoad);
    }

    /**
     * Falls back to the activity title when no action bar was installed, for example when the
     * toolbar is disabled or missing from the layout.
     */
    void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
        else {
            setTitle(resId);
        }
    }

    /** Finishes the options menu; tintIcons tints the items' icons with the toolbar's colour. */
    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        if (tintIcons) {
            // With tintIcons true the action bar must exist, since its themed context is
            // dereferenced. Using that context gives the colour the toolbar's own controls use.
            int color = ThemeUtils.resolveColorAttr(getSupportActionBar().getThemedContext(), R.attr.colorControlNormal);
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    // mutate gives this icon its own drawable state, so the filter does not reach
                    // other users of the same drawable resource.
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        // Calls the plain AppCompat hook, not this overload, so there is no recursion.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // A detail screen only finishes, so the user returns to whatever screen lies below it.
            if (isDetailActivity()) {
                finish();
                return true;
            }
            ComponentName parent = new ParentResolver().findParent(this);
            if (parent != null) {
                // CLEAR_TOP brings back an existing instance of the parent by closing the screens
                // above it instead of stacking a new copy. This screen then finishes.
                Intent intent = new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        // Up with no resolvable parent, and every other item, falls through to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
