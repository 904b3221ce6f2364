package oblanix.app;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * The base of the app's screens: lays out the screen through the setContentView() hook, sets up
 * its toolbar as the action bar, and hands the toolbar's colors to the screen once it is built.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Tells whether any of a screen's parent screens is one of this app's activities, so that the
     * toolbar offers the way up to it.
     */
    public static class ParentChecker {

        /**
         * Only parent names that resolve to an activity declared in this package count. The
         * screen's own class is skipped, so a screen that lists itself as a parent gets no up
         * arrow.
         */
        public boolean isReachable(Activity activity, String theme) {
            if (!(activity instanceof AndromoActivity)) return false;

            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            PackageManager packageManager = activity.getPackageManager();

            for (String parent : parents) {
                // Parent names are relative to the package name. With a package name of
                // oblanix.app, "Home" gives "oblanix.app.Home".
                String className = activity.getPackageName() + "." + parent;

                if (className.equals(activity.getClass().getName())) continue;

                try {
                    // getActivityInfo throws NameNotFoundException for a class that is not a
                    // declared activity. The first parent that resolves is enough.
                    packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this app
                }
            }

            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before the lookup of R.id.toolbar, which finds nothing until the layout
        // is set.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);

            if (toolbar != null) {
                setActionBar(toolbar);
                ActionBar actionBar = getActionBar();

                if (actionBar != null) {
                    // The up arrow shows only when a parent is reachable, and
                    // onOptionsItemSelected checks the same condition.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // This runs in onPostCreate so that subclasses have finished onCreate before
        // onToolbarSwatchReady is called.
        int toolbarColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        onToolbarSwatchReady(toolbarColor, ThemeUtils.getContrastColor(toolbarColor));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // Up behaves like back: it returns to the previous screen and does not start the
            // parent.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // This is final, so subclasses keep state across a configuration change through
        // onRetainCustomNonConfigurationInstance instead.
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * Called when ads may be loaded again after a delay; screens reload their ad views here.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * The toolbar's background color and the color that reads on it; -1 when not known.
     */
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
    }

    /**
     * Lays out the screen.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
