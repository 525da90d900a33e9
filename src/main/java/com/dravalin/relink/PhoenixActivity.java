/*
 * Waits for another process of this app to go away, then starts the app's launcher activity again
 * and ends its own process. onCreate takes the pid from the intent and schedules the first check
 * 300 ms later. relaunch then polls every 50 ms until the pid is gone or 3 seconds have passed. A
 * process that outlives the wait is killed before the launch intent is sent.
 */
package com.dravalin.relink;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;

public class PhoenixActivity extends Activity {
    static final String EXTRA_PID = "com.dravalin.relink.PID";

    private static final String TAG = "MHGU";
    private static final long MIN_WAIT_MS = 300;
    private static final long MAX_WAIT_MS = 3_000;
    private static final long POLL_MS = 50;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int pid;
    private long start;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives -1, which relaunch treats as an already-dead process.
        pid = getIntent().getIntExtra(EXTRA_PID, -1);
        start = SystemClock.uptimeMillis();
        handler.postDelayed(this::relaunch, MIN_WAIT_MS);
    }

    @Override
    public void onBackPressed() {}

    private void relaunch() {
        // A process counts as alive while its /proc entry exists.
        boolean dead = pid <= 0 || !new File("/proc/" + pid).exists();
        // Example: still alive 1,200 ms after start, so it checks again in 50 ms. From 3,000 ms
        // on, it stops waiting.
        if (!dead && SystemClock.uptimeMillis() - start < MAX_WAIT_MS) {
            handler.postDelayed(this::relaunch, POLL_MS);
            return;
        }
        // This process is never killed here, because the exit below ends it.
        if (pid > 0 && pid != android.os.Process.myPid()) {
            if (!dead) Log.w(TAG, "phoenix: el proceso " + pid + " no terminó a tiempo: se lo mata");
            android.os.Process.killProcess(pid);
        }
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(launch);
            Log.i(TAG, "phoenix: app lanzada de nuevo");
        } else {
            Log.e(TAG, "phoenix: sin intent de lanzamiento");
        }
        finish();
        Runtime.getRuntime().exit(0);
    }
}
