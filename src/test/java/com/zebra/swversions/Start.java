/*
 * Runs MainActivity to completion with a fake package set. MainActivityTest calls installEmdk
 * before run so the package exists when the activity starts; start() does the same from a system
 * property.
 */
package com.zebra.swversions;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the device's part: with -Demdk.version=V installs MainActivity.EMDK_PACKAGE at version V,
 * then starts MainActivity and runs the main looper until it finishes. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws InterruptedException {
        // Without the property no EMDK package is installed, and the report then shows
        // emdk.version as "null".
        String emdk = System.getProperty("emdk.version");
        if (emdk != null) {
            installEmdk(emdk);
        }
        run();
    }

    static void installEmdk(String versionName) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = MainActivity.EMDK_PACKAGE;
        pi.versionName = versionName;
        // Registers the package with the shadow PackageManager, so a lookup of EMDK_PACKAGE
        // returns this versionName.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    static MainActivity run() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // At most 1000 rounds of 10 ms, about 10 seconds. The activity is returned even if it has
        // not finished, so callers check isFinishing themselves.
        for (int i = 0; i < 1000 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            // Runs whatever has been posted to the main looper; the sleep lets time pass between
            // rounds.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }
}
