/*
 * Runs a screen of the app from the command line. main puts the chosen screen name in a system
 * property and runs the nested Robolectric test with JUnitCore. The test lists every launcher
 * activity, hosts the chosen one through ScreenHost, and prints its toolbar title, rows and
 * current track title. main then prints any failure traces and exits 0 on success, 1 otherwise.
 */
package com.jalvomex.ostdragonball;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, which plays Android's part: finds the launcher activities the
 * manifest declares, launches the one named on the command line (Audio316476 by default) as the
 * launcher would, with the services it binds and starts, and prints what the screen shows.
 */
public class Start {
    public static void main(String[] args) {
        // JUnitCore creates the test class itself, so the name can only reach it through JVM-wide
        // state such as a property.
        System.setProperty("start.screen", (args.length > 0) ? args[0] : "Audio316476");
        Result result = new JUnitCore().run(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void launch() throws ClassNotFoundException {
            Application app = RuntimeEnvironment.getApplication();
            // setPackage limits the query to this app's launcher activities.
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            // The name is prefixed with the app's package, so "Audio316476" is looked up as that
            // package plus ".Audio316476".
            String wanted = app.getPackageName() + "." + System.getProperty("start.screen");
            Class<? extends Activity> screen = null;
            for (ResolveInfo launcher : app.getPackageManager().queryIntentActivities(main, 0)) {
                System.out.println("launcher activity: " + launcher.activityInfo.name);
                // The loop goes on after a match so that every launcher activity is printed.
                if (launcher.activityInfo.name.equals(wanted)) {
                    screen = Class.forName(wanted).asSubclass(Activity.class);
                }
            }
            if (screen == null) {
                System.out.println("no launcher activity " + wanted);
                // Returns without failing, so an unknown name only prints this message and still
                // exits 0.
                return;
            }
            // An empty intent is enough, since ScreenHost sets the class, action and category
            // itself.
            ScreenHost<? extends Activity> host = new ScreenHost<>(screen, new Intent());
            System.out.println();
            System.out.println(((Toolbar) host.activity.findViewById(R.id.toolbar)).getTitle());
            for (String row : host.rows()) {
                System.out.println("  " + row);
            }
            System.out.println(host.text(R.id.track_title));
        }
    }
}
