/*
 * Launches, in turn, each activity that host.launcherScreens returns, through the ScreenHost rule.
 * For each one it saves a picture and then prints the texts found under the window's decor view.
 */
package com.dralerio.lagukenanganpanbers;

import android.app.Activity;
import android.content.pm.ResolveInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start (mvn -B test -Pstart): starts every screen that the launcher lists, as a user opening the app
 * would, lets it settle, saves a picture of it in target/start/&lt;Screen&gt;.png and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreens {

    @Rule
    public final ScreenHost host = new ScreenHost();

    @Test
    public void startEveryScreen() throws Exception {
        for (ResolveInfo entry : host.launcherScreens()) {
            String name = entry.activityInfo.name;
            Class<? extends Activity> screen;
            try {
                // asSubclass throws ClassCastException for a class that is not an Activity; that
                // exception is not caught, so the test fails.
                screen = Class.forName(name).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                // A class missing from the classpath only prints this line, and the loop goes on
                // to the other screens.
                System.out.println("== " + name + ": declared, but its class is not in this build");
                continue;
            }
            Activity activity = host.launch(screen).get();
            // The path is relative to the working directory and is keyed by simple name, so
            // screens that share a simple name write the same file, and the later one replaces the
            // earlier.
            File picture = new File("target/start", screen.getSimpleName() + ".png");
            ScreenHost.savePicture(activity, picture);
            System.out.println("== " + name + " (" + picture + ")");
            for (String text : ScreenHost.texts(activity.getWindow().getDecorView())) {
                System.out.println("   " + text);
            }
        }
    }
}
