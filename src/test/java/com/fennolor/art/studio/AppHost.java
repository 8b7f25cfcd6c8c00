/*
 * Drives Robolectric for tests: it starts a local pack server, creates StatusService and
 * activities, and runs the main looper until asynchronous work has posted back. The launch
 * sequence depends on order: splash setup, then the service start it requested, then the status
 * broadcast, then two seconds of looper time before MainActivity's intent is read. The describe
 * and screenshot helpers turn a view tree into text or a PNG for assertions and inspection.
 */
package com.fennolor.art.studio;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennolor.art.studio.activity.MainActivity;
import com.fennolor.art.studio.activity.SplashActivity;
import com.fennolor.art.studio.service.StatusService;
import com.fennolor.art.studio.util.AppData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import packserver.PackServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the tests and the start launcher: starts the stand-in pack server,
 * runs the services and activities the app starts, lets time pass on the main looper, and
 * describes or draws what a screen shows.
 */
public final class AppHost {

    public static PackServer startPackServer(File catalog) throws Exception {
        // Paths are relative to the working directory, so tests must run from the module root
        // where stubs/packs exists.
        PackServer server = new PackServer(PackServer.DEFAULT_PORT, new File("stubs/packs"), catalog);
        server.start();
        return server;
    }

    public static PackServer startPackServer() throws Exception {
        return startPackServer(new File("stubs/packs/catalog.json"));
    }

    /**
     * Runs the main looper until the condition holds, letting background threads post to it.
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Ten-second deadline on the wall clock; the condition is checked after each idle, so one
        // that already holds returns after a single idle.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // The pause gives background threads time to post to the looper before the next idle.
            Thread.sleep(20);
        }
    }

    /**
     * Starts the service the app asked for last, as Android would.
     */
    public static void runStartedService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedService();
        // Uses the intent the app passed to startService, then runs onCreate and onStartCommand
        // with flags 0 and startId 1.
        Robolectric.buildService(StatusService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Runs StatusService as the splash would and waits for the catalog.
     */
    public static void loadCatalog() throws Exception {
        // Cleared first so that a catalog left by an earlier test cannot satisfy the wait.
        AppData.packData = null;
        Robolectric.buildService(StatusService.class).create().startCommand(0, 1);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppData.packData != null;
            }
        });
    }

    /**
     * The launcher activity starts StatusService and, two seconds later, MainActivity; the
     * catalog's status broadcast arrives in between.
     */
    public static MainActivity launch() throws Exception {
        // setup runs create, start and resume, so the splash has already asked for StatusService
        // when the next line starts it.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        runStartedService();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Any broadcast counts, because the status broadcast is the only one expected at
                // this point.
                return !shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty();
            }
        });
        // Advances the looper clock, so the splash's delayed start of MainActivity runs without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        return start(MainActivity.class, next);
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // The idle after setup runs work that the activity posted during its lifecycle callbacks.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The texts of the visible text views and buttons, one per line, in layout order.
     */
    public static String describe(View view) {
        StringBuilder out = new StringBuilder();
        describe(view, out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        // A hidden view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextView subclasses, so they are included; empty texts produce no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Each line reads like "AppCompatTextView: Hearts", which is why the tests compare
            // against class names.
            out.append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Draws the activity's window into target/screens/name.png.
     */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size, so the activity must already have been through
        // layout.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 does not matter for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
