/*
 * Shows a red title in a bundled font for two seconds, then opens the DigitalSpeedometer screen
 * and finishes itself. A main-looper handler holds the delayed launch, and onDestroy clears it.
 * Views are looked up once through a small id cache.
 */
package com.dalmeto.digitalspeedometer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.HashMap;

public final class SplashScreen extends Activity {
    /**
     * Created lazily on the first findCachedView call.
     */
    private HashMap<Integer, View> viewCache;
    /**
     * Bound to the main looper, so the delayed launch runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);

        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "markerfeltnormal.ttf");
        ((TextView) findCachedView(ViewIds.splashTextId)).setTypeface(myTypeface);
        ((TextView) findCachedView(ViewIds.splashTextId)).setTextColor(Color.RED);

        // The callback is removed in onDestroy, so leaving the splash with Back first does not
        // start the main screen.
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public final void run() {
                        Intent mainIntent = new Intent(SplashScreen.this, DigitalSpeedometer.class);
                        // Starts the main screen in a new task and clears any activities above an
                        // existing copy of it. Finishing the splash keeps it out of the back
                        // stack.
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        SplashScreen.this.startActivity(mainIntent);
                        SplashScreen.this.finish();
                    }
                }, 2000L
        );
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Returns false, so touches are not consumed and do not cut the wait short.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }

        // A view that is not found is stored as null, so the next call for that id runs
        // findViewById again.
        View view = this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }
}
