/*
 * Asks the package manager for every activity declared by this app. For each path listed in an
 * activity's DeepLinkRoute annotation, it adds a route to the given router. A class that cannot be
 * loaded or read is logged and skipped, so one bad entry does not stop the scan.
 */
package io.jalvato.deeplink;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import io.jalvato.internal.log.Logger;

/**
 * Adds a route for every activity of this app that carries DeepLinkRoute.
 */
class AnnotationScanner {
    static void scanAndRegister(Context context, Router router) {
        ActivityInfo[] activities;
        try {
            activities = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package is not found, nothing is registered.
            return;
        }
        if (activities == null) return;

        for (ActivityInfo activity : activities) {
            try {
                // Passing false for initialize loads the class without running its static
                // initializers, which is enough for reading the annotation.
                Class<?> activityClass = Class.forName(activity.name, false, context.getClassLoader());
                DeepLinkRoute route = activityClass.getAnnotation(DeepLinkRoute.class);
                if (route == null) continue;
                for (String path : route.value()) {
                    router.addRoute(path, activityClass);
                    Logger.d("Route %s -> %s", path, activity.name);
                }
            } catch (Throwable e) {
                Logger.w("Cannot scan %s : %s", activity.name, e.toString());
            }
        }
    }
}
