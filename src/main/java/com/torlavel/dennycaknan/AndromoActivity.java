/*
 * Gives every screen the same skeleton: the subclass answers a set of abstract questions (layout,
 * toolbar, up navigation), and onCreate, onPostCreate and onOptionsItemSelected act on those
 * answers. Up navigation goes through ParentChecker, which reads the screen's
 * getParentClassNamesArray and loads the first class it can. A main-looper Handler holds one
 * Runnable that is posted after creation and withdrawn in onDestroy, so the ad hook runs at most
 * once per post and never after destruction.
 */
package com.torlavel.dennycaknan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate calls the screen's setContentView() hook and, when
 * isToolbarEnabled(), makes the layout's R.id.toolbar the support action bar. Once the screen's
 * own onCreate has run, it reports the toolbar colours through onToolbarSwatchReady and posts
 * onDelayedAdLoad to the main looper.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** The swatch value that means "no swatch": the screens then take their colours from the theme. */
    protected static final int NO_SWATCH = -1;

    /**
     * Bound to the main looper, so delayedAdLoad runs on the UI thread as a later message, after
     * the creation callbacks that posted it have returned.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Kept as one instance in a field so onDestroy can remove exactly the Runnable that
     * onPostCreate posted; removeCallbacks matches by identity.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen has a parent it can navigate up to: the first class named by
     * getParentClassNamesArray() that exists in the app.
     */
    public static class ParentChecker {

        /** The navigation style (the screens pass "material") does not change the answer here. */
        public boolean isReachable(Activity activity, String navigationStyle) {
            // True only when findParent loads a class, so a screen whose names all fail to load
            // counts as having no parent.
            return findParent(activity) != null;
        }

        /**
         * Returns the first loadable class in array order, or null for a non-AndromoActivity, a
         * null array, or no loadable name. Example: {"", "a.Missing", "a.Main"} skips the empty
         * entry, fails on a.Missing and returns a.Main's class.
         */
        static Class<?> findParent(Activity activity) {
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            for (String name : names) {
                if (name == null || name.isEmpty()) {
                    continue;
                }
                try {
                    // initialize=false loads the class without running its static initializers,
                    // and the activity's own class loader is the one that sees the app's classes.
                    return Class.forName(name, false, activity.getClassLoader());
                } catch (ClassNotFoundException e) {
                    // Not part of this app: try the next name.
                }
            }
            return null;
        }
    }

    /** Sets the screen's layout; called from onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /**
     * onCreate uses this alone to show the up arrow; a click on it navigates only if findParent
     * loads a class, and otherwise goes to the superclass.
     */
    protected abstract boolean isParentReachable();

    /** Fully qualified names of the activities this screen may navigate up to, in order. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before findViewById, or the toolbar lookup finds nothing.
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar is left with no support action bar set here.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // onPostCreate runs after the subclass's onCreate, onStart and any state restore, so the
        // screen's views exist when it is told about the swatch.
        super.onPostCreate(savedInstanceState);
        // There is no toolbar image to take a palette from, so no swatch is reported and the
        // screens use the toolbar theme's colours.
        onToolbarSwatchReady(NO_SWATCH, NO_SWATCH);
        // Posted rather than called, so the ad hook waits until the current lifecycle callbacks
        // have finished.
        handler.post(delayedAdLoad);
    }

    @Override
    protected void onDestroy() {
        // Removed before the activity is torn down, so an ad load still queued when the screen
        // finishes early never runs.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Sets the title shown in the toolbar (the action bar). */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Ends a screen's onCreateOptionsMenu(Menu). The base has no menu items of its own, so
     * addCommonItems adds nothing; the menu is always shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        // The inflater and addCommonItems are ignored; the result is the framework's default for
        // the menu.
        return super.onCreateOptionsMenu(menu);
    }

    /** The up button opens the parent screen, when there is one. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the action bar's up button reports.
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = ParentChecker.findParent(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP brings an existing parent instance forward and drops the screens above
                // it instead of stacking a second copy, and finish removes this screen as well.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        // Other items, and the up button when there is no loadable parent, go to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called with the toolbar's palette colours; NO_SWATCH (-1) for either means none, so the
     * toolbar theme's colours apply.
     */
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
    }

    /** Called once after onCreate, from the main looper, to load the screen's ad late. */
    public void onDelayedAdLoad() {
    }
}
