package com.cydevia.laguran;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view and the action bar, and declares the hooks a
 * screen fills in.
 */
public abstract class AndromoActivity extends Activity {

    protected abstract void setContentView();

    protected abstract void onToolbarSwatchReady(int swatchRGB, int swatchTextRGB);

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The abstract setContentView() fills the window before getActionBar() is asked for the
        // bar. getActionBar() returns null for a theme without an action bar, and then the up
        // arrow is left as it is.
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null && isToolbarEnabled()) {
            // The up arrow shows only when the screen says its parent can be reached.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called when an ad may load after the screen has settled.
     */
    public void onDelayedAdLoad() {
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * The screen has inflated its menu; showMenu says whether it is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // The menu shows only when the platform call and showMenu both say so. The inflater is not
        // used here.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    static class ParentReachability {

        /**
         * True when one of the screen's parent classes is an activity of this app.
         */
        boolean isReachable(Activity activity, String style) {
            // Only an AndromoActivity has parent class names, so any other activity counts as not
            // reachable.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            ActivityInfo[] activities;
            try {
                // GET_ACTIVITIES fills activities with the activities this package declares. A
                // failed lookup counts as not reachable.
                activities = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                        PackageManager.GET_ACTIVITIES).activities;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
            if (activities == null) {
                return false;
            }
            // Parent names must match ActivityInfo.name exactly, which is the fully qualified
            // class name. The first match ends the search.
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                for (ActivityInfo info : activities) {
                    if (info.name.equals(className)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
