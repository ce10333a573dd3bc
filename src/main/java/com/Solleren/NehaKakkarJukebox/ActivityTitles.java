package com.Solleren.NehaKakkarJukebox;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class ActivityTitles {

    /**
     * The label of the screen at activityIndex in activity_000_classes, or the app's label when
     * the index is not in the list or the screen is unknown.
     */
    public static String getTitle(Context context, int activityIndex) {
        PackageManager packageManager = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (activityIndex >= 0 && activityIndex < classes.length) {
            try {
                ComponentName component = new ComponentName(context,
                        context.getPackageName() + "." + classes[activityIndex]);
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
