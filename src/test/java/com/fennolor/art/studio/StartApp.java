/*
 * Starts the pack server, launches the app as Android would, prints a description of the home
 * screen's view tree and saves a screenshot of it, stopping the server in a finally block even if
 * the launch fails.
 */
package com.fennolor.art.studio;

import com.fennolor.art.studio.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import packserver.PackServer;

/**
 * The start launcher: the pack server, then the app as Android starts it, printing the home
 * screen and drawing it to target/screens/home.png.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        PackServer server = AppHost.startPackServer();
        try {
            MainActivity main = AppHost.launch();
            System.out.println("Home screen:\n" + AppHost.describe(main.getWindow().getDecorView()));
            System.out.println("Drawn to " + AppHost.screenshot(main, "home"));
        } finally {
            server.stop();
        }
    }
}
