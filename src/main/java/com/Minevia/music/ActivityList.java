/*
 * Turns an index into the app's screen list into that activity's label. It reads the class name
 * from the array and asks the package manager for the label.
 */
package com.Minevia.music;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** The app's screens, as listed in R.array.activity_000_classes. */
public final class ActivityList {

    private ActivityList() {
    }

    /** The label of the activity at index of the list; "" for an invalid index or an unknown class. */
    public static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return "";
        }
        PackageManager pm = context.getPackageManager();
        // The listed names are relative, so the package name and a dot are put in front to form
        // the full class name.
        ComponentName component = new ComponentName(context.getPackageName(), context.getPackageName() + "." + classes[index]);
        try {
            return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
