package com.syvatec.lagusedihbanget;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens. onCreate sets the screen's layout through the setContentView()
 * hook, makes the layout's Toolbar (R.id.toolbar) the action bar and shows the Up arrow when the
 * screen has a parent screen. Once the screen is created it hands the toolbar colours to
 * onToolbarSwatchReady, and once it shows it calls onDelayedAdLoad.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private boolean adLoadPosted;

    /**
     * A screen can go up when one of the class names getParentClassNamesArray() lists is a screen
     * of this app. A name without a package is taken in the app's package.
     */
    public static class ParentChecker {

        public ParentChecker() {
        }

        /**
         * @param navigationStyle the screen's navigation style ("material"); the answer depends
         *        on the parent list alone
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            return findParent(activity) != null;
        }

        static ComponentName findParent(Activity activity) {
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            for (String name : names) {
                if (name == null || name.length() == 0) {
                    continue;
                }
                String className = (name.indexOf('.') < 0) ? activity.getPackageName() + "." + name : name;
                ComponentName component = new ComponentName(activity, className);
                try {
                    activity.getPackageManager().getActivityInfo(component, 0);
                    return component;
                } catch (PackageManager.NameNotFoundException e) {
                    // not a screen of this app: try the next name
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Runs after the screen's own onCreate, so the views it built (the player strip) exist. The
     * swatch is the toolbar theme's colorPrimary, the colour of the toolbar; the fixed swatch is
     * the text colour the toolbar theme puts on it. Both are -1 when the theme has no
     * toolbar_theme, so opaque white cannot be passed.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int swatch = -1;
        int fixedSwatch = -1;
        int themeId = ThemeUtils.getAttrValue(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themed = ThemeUtils.getThemedContext(this, themeId);
            swatch = ThemeUtils.getPrimaryColor(themed);
            fixedSwatch = ThemeUtils.getColor(themed, android.R.attr.textColorPrimary, -1);
        }
        onToolbarSwatchReady(swatch, fixedSwatch);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!adLoadPosted) {
            adLoadPosted = true;
            // Posted to the window's view, so it runs once the screen is attached and shown.
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        onDelayedAdLoad();
                    }
                }
            });
        }
    }

    /**
     * The Up arrow goes back to the parent screen, reusing it when it is already below this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ComponentName parent = ParentChecker.findParent(this);
            if (parent != null) {
                Intent intent = new Intent().setComponent(parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Ends the screens' onCreateOptionsMenu(Menu) after they inflated their own menu. The base
     * has no items of its own, so the flag adds nothing; the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Called once, after the screen first shows. */
    public void onDelayedAdLoad() {
    }

    /** The screen's layout: the screen calls setContentView(int) with it. */
    protected abstract void setContentView();

    /**
     * @param swatch the toolbar colour, -1 for none
     * @param fixedSwatch the colour for text and controls on it, -1 for none
     */
    protected void onToolbarSwatchReady(int swatch, int fixedSwatch) {
    }

    /** The class names of the screens this one goes up to. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** True when the base colours the status bar (colorPrimaryDark). */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();
}
