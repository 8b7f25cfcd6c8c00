/*
 * Shows the splash layout, starts StatusService, then posts itself on the main looper so that
 * after 2000 ms run finishes the splash and opens MainActivity.
 */
package com.fennolor.art.studio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import cas2.snowfall.photo.frames2018.R;

import com.fennolor.art.studio.service.StatusService;

public class SplashActivity extends Activity implements Runnable {

    private final int delayMillis = 2000;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        startService(new Intent(getApplicationContext(), StatusService.class));

        handler = new Handler(Looper.getMainLooper());

        // The activity is its own Runnable, so run() executes on the main thread once the delay
        // has passed.
        handler.postDelayed(this, delayMillis);

    }

    @Override
    protected void onDestroy() {
        // Leaving the splash early opens no main screen.
        handler.removeCallbacks(this);
        super.onDestroy();
    }

    @Override
    public void run() {
        // launch next activity
        finish();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }


}
