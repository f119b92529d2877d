/*
 * Looks up the app's display name: the label's resource id serves as a code, and getAppName turns
 * a positive code into its string, otherwise asking the package manager for the label.
 */
package com.torlavel.dennycaknan;

import android.content.Context;

/**
 * The app's name, for the share text. The code is the resource id of the application label
 * (0 when the label is not a resource).
 */
public class AppInfo {

    private AppInfo() {
    }

    public static int getAppCode(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appCode) {
        if (appCode > 0) {
            return context.getString(appCode);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
