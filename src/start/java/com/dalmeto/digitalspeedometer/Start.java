/*
 * Drives the app the way a user would, under Robolectric. It resolves the launcher activity from
 * the manifest and runs it, then lets the main looper's clock pass so the splash hands over to the
 * next activity. That activity is built from the very intent the splash started. Its permission
 * request is then answered as granted, each fix of the property goes through fix, which the
 * activity tests share, and the speed and direction text after each fix is printed. Last, the
 * window is drawn into a bitmap and written as a PNG, so the run ends with a picture of the final
 * screen.
 */
package com.dalmeto.digitalspeedometer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app with Robolectric in Android's place: the launcher activity from the manifest, the
 * splash's two seconds, the permission answered as granted, then the GPS fixes of the system
 * property "fixes" ("speed-m/s,bearing-degrees" pairs split by spaces).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String launcher = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        // setup() takes the activity through create, start, resume and visible, as a launch from
        // the home screen would.
        Activity splash = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), intent).setup().get();
        // Runs every task posted to the main looper that falls due within two seconds, moving the
        // clock with it; the splash's hand-off must be among them, or next is null below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // Holds the activity's latest request, so the code and permission names handed back are
        // the ones it asked with; the shadow grant comes first so that checks made while handling
        // the result find the permission held.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        // With no property the default gives one empty string, skipped below; "13.4,95 0.2,300"
        // gives two fixes, and trim keeps outer spaces from making empty entries.
        for (String fix : System.getProperty("fixes", "").trim().split("\\s+")) {
            if (fix.isEmpty()) continue;
            // A fix without a comma has no parts[1] and ends the run with an exception.
            String[] parts = fix.split(",");
            fix(main, Float.parseFloat(parts[0]), Float.parseFloat(parts[1]));
            System.out.println("fix " + fix + " -> speed " + text(main, ViewIds.speed) + ", direction " + text(main, ViewIds.direction));
        }

        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory and its folder must already exist; the
        // quality argument does not matter for PNG, which is lossless.
        try (FileOutputStream out = new FileOutputStream("target/speedometer.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/speedometer.png");
    }

    /** Hands one GPS fix to the location provider, as the GPS device would, a second after the last. */
    static void fix(Activity activity, float speed, float bearing) {
        // Idling a second first also moves Robolectric's SystemClock, so each fix's elapsed time
        // is one second after the previous one's.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setSpeed(speed);
        location.setBearing(bearing);
        shadowOf((LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(location);
        // Runs the callbacks the delivery posted, so the views show this fix when the method
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CharSequence text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
