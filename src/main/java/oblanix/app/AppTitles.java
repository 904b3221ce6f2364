package oblanix.app;

import android.content.Context;

public final class AppTitles {

    private AppTitles() {
    }

    /**
     * The title of the activity at classIndex in activity_000_classes, as its manifest label
     * gives it; the app's name when the index is not in the list.
     */
    public static String getTitle(Context context, int classIndex) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);

        // An index out of range, including a negative one, falls through to the app's name.
        if (classIndex >= 0 && classIndex < classNames.length) {
            try {
                // Class names in the array are relative to the package name, as in
                // AndromoActivity.ParentChecker.
                android.content.ComponentName component = new android.content.ComponentName(context, context.getPackageName() + "." + classNames[classIndex]);
                return context.getPackageManager().getActivityInfo(component, 0).loadLabel(context.getPackageManager()).toString();
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                // fall back to the app's name
            }
        }

        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
