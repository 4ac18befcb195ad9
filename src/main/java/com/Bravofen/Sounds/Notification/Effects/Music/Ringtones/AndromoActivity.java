/*
 * Shared base for the app's screens. onCreate has the subclass set its layout first, and only then
 * looks up R.id.toolbar and installs it as the support action bar, with Up shown when
 * isParentReachable says so. onPostCreate runs after the subclass's own onCreate; it reports the
 * theme's primary colour through onToolbarSwatchReady and then posts onDelayedAdLoad to the
 * window's message queue. The abstract getters let each subclass answer for its analytics names,
 * its toolbar and its parent screens.
 */
package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view, makes the layout's Toolbar the action bar and
 * hands the subclass the toolbar's colour once its own onCreate is over.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a parent screen exists to go Up to: any class in the screen's
     * getParentClassNamesArray other than the screen itself.
     */
    public static class ParentLookup {

        /**
         * @param navigationStyle the app's navigation style; this app has one, so it does not
         *                        change the answer
         */
        public boolean isReachable(Context context, String navigationStyle) {
            if (!(context instanceof AndromoActivity))
                return false;

            // Names are compared in full, with the package prefix added to each listed short name.
            // A screen whose list is empty, or holds only its own class name, gets false; any
            // other name returns true at once.
            String self = context.getClass().getName();
            String prefix = context.getPackageName() + ".";
            for (String name : ((AndromoActivity) context).getParentClassNamesArray()) {
                if (!self.equals(prefix + name))
                    return true;
            }
            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The class names, without the package, of the screens that can be parents of this one.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout; called by onCreate before the subclass looks its views up.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before findViewById below; until a content view is set, the toolbar lookup
        // finds nothing.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            // When the toolbar is disabled or the layout has none, the screen has no support
            // action bar, and setToolbarTitle then falls back to setTitle.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // AppCompat takes Up to the parent named in the manifest.
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null)
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * Runs once the subclass's onCreate is over, so the views it inflates there exist.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The colour is the theme's colorPrimary attribute, read through ThemeUtils; the base
        // onToolbarSwatchReady does nothing with it.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);

        // Ads load after the screen's content is shown.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // The post runs later on the main thread, and by then the screen may have been
                // finished; no ads are requested for it in that case.
                if (!isFinishing())
                    onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(resId);
        else
            setTitle(resId);
    }

    /**
     * Called with the toolbar's colour (-1 for none) and a popup theme (-1 for the default one)
     * once the screen's views exist.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int popupTheme) {
    }

    /**
     * Finishes a subclass's onCreateOptionsMenu(Menu), after it has inflated its own menu.
     *
     * @param withBaseItems whether the base adds items of its own; it has none in this app
     * @return true, so the menu is shown
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems) {
        // Delegates to Activity's default and ignores inflater and withBaseItems.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called once the screen is up; subclasses show their ads here.
     */
    public void onDelayedAdLoad() {
    }
}
