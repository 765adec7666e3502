/*
 * Reports whether any running process listed by ActivityManager has a name equal to the given
 * package name; returns false when the system returns no list.
 */
package mitevik.testesappcarona;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class Helper {

    public static boolean isAppRunning(Context context, final String packageName) {

        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        if (procInfos != null) {
            for (final ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
                // The match is exact and case-sensitive.
                if (processInfo.processName.equals(packageName)) {
                    return true;
                }
            }
        }

        return false;
    }

}
