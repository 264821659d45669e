/*
 * Starts the app's MainActivity under Robolectric with a paused main looper and a local
 * replacement server for its hosts. It grants any location permission the activity asked for, then
 * drives the looper until the time bar marks frame 0 loaded. start then draws the window into a
 * PNG, prints the labels, camera, next started intent and showing dialogs, and checks the start
 * camera and the shown dialog. Because the looper is paused, nothing posted to the main thread
 * runs unless runUntil or answerPermissionRequest idles it. launch, runUntil and frameLoaded are
 * public static so other classes can reuse them.
 */
package com.ralsaria.pflotsh.beach_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ralsaria.pflotsh.library_a.MapsActivity;
import com.ralsaria.pflotsh.library_a.R;
import com.ralsaria.pflotsh.server.ReplacementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The start command (README): launches the program's MainActivity on the stand-ins with the app's
 * hosts sent to the local replacement server, waits for the first map layer, prints what the screen
 * shows and writes the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    /** Runs the main looper along with the wall clock (background downloads post to it) until the condition holds. */
    public static boolean runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        // The deadline follows the wall clock, so the limit holds however much looper time is
        // simulated. Each round sleeps 50 ms, so there are at most about millis/50 rounds.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Advances the paused looper clock by 50 ms and runs whatever became due, including
            // results that background threads posted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Checked after idling, so work posted just before this round already counts.
            if (condition.getAsBoolean()) {
                return true;
            }
            // Gives background download threads real time to progress between rounds.
            Thread.sleep(50);
        }
        return false;
    }

    /** Whether the time bar marks a frame as loaded. */
    public static boolean frameLoaded(MapsActivity activity, int index) {
        // imagesReady is null before the time bar has frames. The bounds check makes an unknown
        // index count as not loaded.
        boolean[] ready = activity.timeView.imagesReady;
        return ready != null && index < ready.length && ready[index];
    }

    /** Starts MainActivity with the replacement server, answers the permission request and waits for the first layer. */
    public static MainActivity launch() throws InterruptedException {
        return launch(null);
    }

    /** As launch(), started with this intent (null: the launcher's). */
    public static MainActivity launch(Intent intent) throws InterruptedException {
        ReplacementServer.start();
        // setup runs create, start, resume and makes the window visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        answerPermissionRequest(activity);
        // Fails the run when frame 0 is not loaded within 20 seconds of wall-clock time.
        assertTrue("the first layer was not shown", runUntil(() -> frameLoaded(activity, 0), 20000));
        return activity;
    }

    /** The host's part: the user grants the location permission the map asks for. */
    public static void answerPermissionRequest(MainActivity activity) {
        // Idling first lets a permission request made during startup be recorded.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // null when the activity asked for no permission, and then nothing is answered.
        if (request != null) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            // The shadow grant and the delivered result both say granted, so permission checks and
            // the callback agree.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    static String text(MainActivity activity, int id) {
        View view = activity.findViewById(id);
        // Any visibility other than VISIBLE prints "(hidden)". The view is cast to TextView, so
        // the id must name one.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "(hidden)";
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = launch();

        View decor = activity.getWindow().getDecorView();
        // The configured w360dp-h640dp at xhdpi (2x) gives a screen of 720x1280 pixels.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        // Relative to the working directory of the run.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen:  " + png.getAbsolutePath() + " (" + screen.getWidth() + "x" + screen.getHeight() + ")");
        System.out.println("layer:   " + text(activity, R.id.layer_label));
        System.out.println("time:    " + text(activity, R.id.time_label));
        System.out.println("warning: " + text(activity, R.id.warning_label));
        System.out.println("camera:  " + activity.googleMap.getCameraPosition().target + " zoom " + activity.googleMap.getCameraPosition().zoom);
        // peek leaves the intent queued and returns null when the activity started nothing.
        Intent opened = shadowOf(activity).peekNextStartedActivity();
        if (opened != null) {
            System.out.println("opened:  " + opened.getComponent().getShortClassName() + " " + opened.getExtras());
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            // Only dialogs that are still showing and have the standard message view are printed.
            if (dialog.isShowing() && message != null) {
                System.out.println("dialog:  " + message.getText());
            }
        }

        assertNotNull(activity.findViewById(R.id.navigation_view));
        assertEquals(47.366, activity.googleMap.getCameraPosition().target.latitude, 1e-9);
        // Zoom must be exactly 9, with no tolerance.
        assertEquals(9f, activity.googleMap.getCameraPosition().zoom, 0f);
        // A dialog is expected to be showing once the first layer has loaded.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
