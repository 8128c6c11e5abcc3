/*
 * Base activity for the app's screens. onCreate has the subclass set its layout, then turns on the
 * Up arrow only when ParentHelper finds a declared parent screen. onPostCreate passes the theme's
 * primary colour to onToolbarSwatchReady. Pressing Up asks ParentHelper again for the parent
 * component, opens it with FLAG_ACTIVITY_CLEAR_TOP and finishes this screen; with no parent, the
 * press goes to the default handling. Subclasses supply the parent class names, the layout and the
 * remaining flags.
 */
package com.dralerio.lagukenanganpanbers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: puts the screen's content in place, shows Up in the action bar when the screen's
 * parent screen is reachable (Up then opens it), and hands the theme's primary colour to the screen once its
 * content is set up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Puts the screen's layout in place. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screens that this screen's Up leads to. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /** Whether one of the parent screens can be opened from here (Up is shown then). */
    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place when this returns, because subclasses look up their views
        // right after super.onCreate.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // A screen without an action bar gets no Up arrow, even when a parent is reachable.
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeAttributes.getColor(this, R.attr.colorPrimary), -1);
    }

    /** Called once the content is set up, with the toolbar's colour and its foreground colour (-1: none given). */
    protected void onToolbarSwatchReady(int swatch, int foregroundColor) {
    }

    /** Hook for ads that load after the screen is created; the base has none of its own. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Ends a screen's onCreateOptionsMenu once it has filled the menu. The base has no items of its own to add,
     * whatever withBaseItems asks.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean withBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The parent is looked up again at press time rather than kept from onCreate; a null
            // result sends the press to the default handling below.
            ComponentName parent = ParentHelper.findParent(this);
            if (parent != null) {
                // CLEAR_TOP closes any screens above an existing instance of the parent, and
                // finish() then removes this screen as well.
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Decides whether a screen's parent is reachable: a class named in its getParentClassNamesArray(), other
     * than the screen itself, is declared in the manifest.
     */
    public static class ParentHelper {

        /** The rule is the same for every layout variant (such as "material") a screen names. */
        public boolean isParentReachable(Activity activity, String variant) {
            return findParent(activity) != null;
        }

        private static ComponentName findParent(Activity activity) {
            // Screens outside this base class name no parents, so they never get one.
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
            if (classNames == null) {
                return null;
            }
            for (String className : classNames) {
                // A screen never counts as its own parent, and null entries are skipped.
                if (className == null || className.equals(activity.getClass().getName())) {
                    continue;
                }
                // The first declared name wins: for {"Missing", this screen's own name, "Home"}
                // with only Home in the manifest, Missing throws below, the own name is skipped
                // and Home's component is returned.
                ComponentName component = new ComponentName(activity, className);
                try {
                    // getActivityInfo throws NameNotFoundException when the component is not
                    // declared; that is the only test made, and flags 0 asks for no extra info.
                    activity.getPackageManager().getActivityInfo(component, 0);
                    return component;
                } catch (PackageManager.NameNotFoundException notDeclared) {
                    // not in the manifest: look at the next one
                }
            }
            return null;
        }
    }
}
