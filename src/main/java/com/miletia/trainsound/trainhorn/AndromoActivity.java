/*
 * Gives every screen one startup path: onCreate sets the subclass's layout, then, when the
 * subclass enables a toolbar, makes R.id.toolbar the action bar and shows the up arrow if a parent
 * is reachable. onPostCreate then resolves the theme's primary colour and hands it to
 * onToolbarSwatchReady. Pressing up asks ParentNavigator for the first parent class name that is
 * not the screen's own, starts it with CLEAR_TOP and finishes this screen. Subclasses supply the
 * layout, the parent list and the toolbar flags through the abstract methods.
 */
package com.miletia.trainsound.trainhorn;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the layout, makes its toolbar the action bar, hands the
 * toolbar's colours to the screen and leads up to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the lookup below, which finds R.id.toolbar in it; a layout
        // without that view skips the whole action bar setup.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // The up arrow appears only when the subclass reports a reachable parent;
                // otherwise the home button is left to the default handling.
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /**
     * The swatch is handed over once the subclass's onCreate has built all of its views.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // A resolved value of 0 is passed on as -1, the same unknown marker the shadow always
            // gets here.
            int swatch = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            // The theme gives the toolbar's colour and no shadow colour.
            onToolbarSwatchReady(swatch != 0 ? swatch : -1, -1);
        }
    }

    protected void setToolbarTitle(int titleRes) {
        // Sets both the activity title and the action bar's, so the title still changes when there
        // is no support action bar.
        setTitle(titleRes);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
    }

    /**
     * Ends a subclass's onCreateOptionsMenu with the Activity's own result.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home (up) button is handled here, and only when a parent is reachable; other
        // items, and a parent list with no usable name, go to the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String parent = ParentNavigator.parentOf(this);
            if (parent != null) {
                Intent intent = new Intent();
                intent.setClassName(this, parent);
                // CLEAR_TOP brings an existing instance of the parent forward and drops the
                // screens above it rather than stacking a new copy; finish() then removes this
                // screen as well.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the screen in its current orientation, e.g. while a popup is showing.
     */
    void lockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    /**
     * Releases a lock: the app keeps no orientation preference, so the device decides.
     */
    void setOrientationFromPrefs() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public void onDelayedAdLoad() {
    }

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * @param swatch the toolbar's colour, -1 when unknown
     * @param shadow the colour for the controls, -1 when unknown
     */
    protected abstract void onToolbarSwatchReady(int swatch, int shadow);

    protected abstract void setContentView();

    static class ParentNavigator {

        /**
         * True when the activity's parent list names another activity than its own class.
         */
        boolean isReachable(AndromoActivity activity, String style) {
            return parentOf(activity) != null;
        }

        /**
         * Scans the parent names in order and returns the first that is non-null, non-empty and
         * not this activity's class name. Example: {"", "a.Main"} seen from a.Detail gives
         * "a.Main"; a list holding only its own name gives null.
         */
        static String parentOf(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    if (name != null && name.length() > 0 && !name.equals(activity.getClass().getName())) {
                        return name;
                    }
                }
            }
            return null;
        }
    }
}
