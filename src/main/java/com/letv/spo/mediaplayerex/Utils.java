/*
 * Static helper, never instantiated, that builds a user agent from the app's name, its installed
 * version name and the platform release.
 */
package com.letv.spo.mediaplayerex;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class Utils {

    private Utils() {
    }

    /** "applicationName/versionName (Linux;Android release)", with "?" for the version without a context. */
    public static String getUserAgent(Context context, String applicationName) {
        String versionName = "?";
        if (context != null) {
            try {
                versionName = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // keeps "?"
            }
        }
        // Example: a null context and "App" give "App/? (Linux;Android " followed by
        // Build.VERSION.RELEASE and ")".
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }
}
