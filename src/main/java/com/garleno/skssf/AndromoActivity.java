/*
 * Base for the app's screens. onCreate calls the subclass's setContentView, sets up or hides the
 * action bar, and tints the status bar from the theme's primary colour when a subclass opts in. It
 * then posts a task that gives the theme colours to onToolbarSwatchReady and then calls
 * onDelayedAdLoad. Subclasses inflate their own options menu and then call the three-argument
 * onCreateOptionsMenu, which adds one item per other top-level screen. onOptionsItemSelected maps
 * those item ids back through navigationTargets, so the menu must be built before a navigation
 * item can be resolved.
 */
package com.garleno.skssf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: lays out the screen, sets up its action bar with the theme's
 * colours, offers the other top-level screens for navigation and loads the ads once the
 * screen is up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** First menu id of the navigation items, above the ids the screens' menus use. */
    static final int NAVIGATION_ITEM_BASE = 0x00100000;

    /** Tells whether a screen can reach the app's other top-level screens. */
    public static class ParentChecker {
        /** True when the navigation style is set and the screen's list names a screen other than itself. */
        public boolean isReachable(Activity activity, String navigationStyle) {
            // A screen that is not an AndromoActivity, or a null or empty style, gives false
            // without looking at the screen list.
            if ((navigationStyle == null) || navigationStyle.isEmpty() || !(activity instanceof AndromoActivity)) {
                return false;
            }
            return !((AndromoActivity) activity).getOtherScreens().isEmpty();
        }
    }

    /**
     * Tied to the thread that creates the activity, so posted work runs only after the current
     * onCreate, including the subclass's, has returned.
     */
    private final Handler handler = new Handler();
    /**
     * Targets of the navigation items, by index. It stays empty until onCreateOptionsMenu fills
     * it, so no item id resolves before then.
     */
    private String[] navigationTargets = new String[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // Detail screens show the up arrow, which onOptionsItemSelected turns into
                // finish().
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity());
            } else {
                actionBar.hide();
            }
        }

        TypedArray colors = obtainStyledAttributes(new int[]{
                android.support.v7.appcompat.R.attr.colorPrimary,
                android.support.v7.appcompat.R.attr.colorAccent});
        // -1 is the fallback when the theme does not define the attribute. Both values are read
        // before recycle() releases the array.
        final int toolbarColor = colors.getColor(0, -1);
        final int accentColor = colors.getColor(1, -1);
        colors.recycle();
        // setStatusBarColor exists only from Lollipop on, so older devices keep their default
        // status bar.
        if (getHandleCustomWindowColor() && (toolbarColor != -1) && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)) {
            getWindow().setStatusBarColor(toolbarColor);
        }
        // Posted: the swatch is ready, and the ads load, once the screen's onCreate has built its views
        handler.post(new Runnable() {
            @Override
            public void run() {
                onToolbarSwatchReady(toolbarColor, accentColor);
                // A screen that called finish() during its onCreate still gets the swatch but no
                // ads.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** Lays out the screen; called from onCreate. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /** The colours of the toolbar and its accent, -1 where the theme gives none. */
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The app's top-level screens, by class name. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** The top-level screens other than this one. */
    java.util.List<String> getOtherScreens() {
        java.util.List<String> others = new java.util.ArrayList<String>();
        // Full class names are compared, so only this screen is left out; duplicates in the array
        // are kept.
        for (String name : getParentClassNamesArray()) {
            if (!getClass().getName().equals(name)) {
                others.add(name);
            }
        }
        return others;
    }

    /**
     * Finishes the screen's options menu, which the screen has inflated with inflater: unless
     * hideNavigation is set, an item for each other top-level screen when they are reachable.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideNavigation) {
        if (!hideNavigation && isParentReachable()) {
            navigationTargets = getOtherScreens().toArray(new String[0]);
            PackageManager pm = getPackageManager();
            for (int i = 0; i < navigationTargets.length; i++) {
                CharSequence label = navigationTargets[i];
                try {
                    ActivityInfo info = pm.getActivityInfo(
                            new android.content.ComponentName(this, navigationTargets[i]), 0);
                    label = info.loadLabel(pm);
                } catch (PackageManager.NameNotFoundException e) {
                    // A class with no manifest entry gets no item, but its index i is still used
                    // up. The items that follow therefore keep ids that match their position in
                    // navigationTargets.
                    continue;
                }
                menu.add(Menu.NONE, NAVIGATION_ITEM_BASE + i, Menu.NONE, label);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids below the base give a negative index, and ids past the targets give one out of
        // range. Ordinary items therefore fall through to the checks below.
        int index = item.getItemId() - NAVIGATION_ITEM_BASE;
        if ((index >= 0) && (index < navigationTargets.length)) {
            startActivity(new Intent().setClassName(this, navigationTargets[index]));
            return true;
        }
        // Up on a detail screen closes it rather than starting another screen.
        if ((item.getItemId() == android.R.id.home) && isDetailActivity()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
