/*
 * Drives a whole app start inside Robolectric: launcherIntent finds the manifest's launcher
 * activity, start builds and fully sets up an activity from an explicit intent, and waitForNext
 * pumps the main looper until that activity starts another. followFromLauncher chains these,
 * screenshotting each screen in order, so the returned list ends with whichever activity started
 * nothing further in time. Runtime permission requests met along the way are granted through
 * grantRequestedPermissions instead of being followed as screens. All methods run on the test
 * thread and share only the Robolectric main looper and the application.
 */
package com.beldario.appid1716;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts activities the way the system does and follows the ones they start, running the main
 * looper while background work finishes; saves a PNG of each screen under target/screenshots.
 */
public final class Screens {
    private Screens() {
    }

    /** The launcher activity of the manifest, as a phone's home screen starts it. */
    public static Intent launcherIntent() {
        // The package restriction keeps the query to this app's own activities; of several
        // launcher entries, the first that the package manager returns wins, and the manifest must
        // declare at least one.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0).activityInfo.name;
        // The resolved class name makes the intent explicit, which start requires because it reads
        // the component.
        return main.setClassName(RuntimeEnvironment.getApplication(), name);
    }

    /**
     * Creates, starts, resumes and makes visible the activity named by the intent's component; an
     * implicit intent has no component and cannot be passed here.
     */
    public static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper until the activity starts another one, or the time is up. */
    public static Intent waitForNext(Activity activity, long millis) throws InterruptedException {
        // Wall-clock deadline, so the test sleeps between looper passes and other threads' work
        // can finish.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Running queued main-thread tasks is what lets posted callbacks and delayed starts
            // reach startActivity.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Robolectric records a permission request as a started activity with this action;
            // granting it and looping again lets the activity carry on to its real next screen.
            if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                grantRequestedPermissions(activity);
            } else if (next != null) {
                return next;
            }
            // Gives background threads time before the next pass; with 4000 ms this allows about
            // 80 passes.
            Thread.sleep(50);
        }
        // Null on timeout ends followFromLauncher's loop.
        return null;
    }

    /** From the launcher, through every activity started, to the last; a screenshot of each. */
    public static List<Activity> followFromLauncher(long millisPerScreen) throws Exception {
        List<Activity> screens = new ArrayList<>();
        Intent intent = launcherIntent();
        // A started intent with no component, such as an implicit view intent, is not an activity
        // of this app and ends the walk.
        while (intent != null && intent.getComponent() != null) {
            Activity activity = start(intent);
            screens.add(activity);
            // The list size before this screen plus one gives names like "1-" followed by the
            // activity's simple class name, which keeps the files in visit order.
            screenshot(activity, screens.size() + "-" + activity.getClass().getSimpleName());
            intent = waitForNext(activity, millisPerScreen);
        }
        return screens;
    }

    /** Answers a pending permission request the way a user who allows it does. */
    public static void grantRequestedPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) return;
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, which equals PackageManager.PERMISSION_GRANTED, so every
        // requested permission reads as granted.
        int[] results = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    public static File screenshot(Activity activity, String name) throws IOException {
        // Lets pending layout and drawing run so the decor view has its final size.
        shadowOf(Looper.getMainLooper()).idle();
        View view = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so an unlaid-out view still yields a
        // 1x1 image instead of an exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        // Creates target/screenshots on first use; the path is relative to the test's working
        // directory.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
