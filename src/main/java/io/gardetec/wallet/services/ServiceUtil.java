/*
 * Holds the server endpoints the two services use, and two checks through ActivityManager that
 * BackgroundService uses to decide whether to show the overlay.
 */
package io.gardetec.wallet.services;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceUtil {
    /**
     * The socket URL ends with an open address query parameter; BackgroundService appends the
     * wallet address to it.
     */
    static String socketUrl = "wss://203.0.113.10:3002?address=";
    static String imgUrl = "https://api.wallet.example";
    static String acceptUrl = "https://api.wallet.example/acceptOrder";
    static String cancelUrl = "https://api.wallet.example/cancelBuyerOrderRequestBySeller";

    /**
     * Compares class names of running services, so it is true while FloatingOverlay is active.
     */
    public static boolean isServiceRun(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    public static boolean isAppRunning(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // True when any running task's base activity belongs to this package; the package names
        // are compared case-insensitively.
        for (ActivityManager.RunningTaskInfo task : activityManager.getRunningTasks(Integer.MAX_VALUE)) {
            if (context.getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName()))
                return true;
        }
        return false;
    }


}
