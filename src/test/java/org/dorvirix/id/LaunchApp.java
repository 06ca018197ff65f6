package org.dorvirix.id;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Starts the app as Android's launcher does and prints what its screen shows.
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    public static Activity launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<?> activity = Class.forName(launcher.getComponent().getClassName());
        return Robolectric.buildActivity(activity.asSubclass(Activity.class), launcher).setup().get();
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        Window window = activity.getWindow();
        System.out.printf("%s shows status bar #%08X, navigation bar #%08X, bars appearance 0x%X%n",
                activity.getClass().getSimpleName(), window.getStatusBarColor(), window.getNavigationBarColor(),
                window.getInsetsController().getSystemBarsAppearance());
    }
}
