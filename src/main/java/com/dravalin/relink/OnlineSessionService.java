package com.dravalin.relink;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

/**
 * Foreground service that holds a partial WakeLock (CPU stays on) and a high-perf
 * WifiLock while an online session is active, with a persistent notification.
 *
 * <p>The service checks {@link GameActivity#isMultiplayerActive()} every few seconds
 * and stops itself once it turns false.</p>
 */
public final class OnlineSessionService extends Service {

    private static final String CHANNEL_ID = "online_session";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Main-looper handler, so the session check and onDestroy's removeCallbacks run on the same
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PowerManager.WakeLock cpuLock;
    private WifiManager.WifiLock wifiLock;
    private final Runnable checkSession = new Runnable() {
        @Override public void run() {
            if (!GameActivity.isMultiplayerActive()) {
                // Session ended: stop so the locks are released.
                stopSelf();
                return;
            }
            // The check repeats every 3,000 ms; the first one runs as soon as onStartCommand posts
            // it.
            handler.postDelayed(this, 3_000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.online_session_channel), NotificationManager.IMPORTANCE_LOW));

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        cpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MHGU:OnlineSession");
        // Not reference-counted, so one release() frees the lock however many times onStartCommand
        // acquired it.
        cpuLock.setReferenceCounted(false);

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // Without a WifiManager, wifiLock stays null and only the CPU lock is used; every later
        // use null-checks it.
        if (wm != null) {
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MHGU:OnlineSession");
            wifiLock.setReferenceCounted(false);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder nb = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(getString(R.string.online_session_title))
                .setContentText(getString(R.string.online_session_text))
                .setOngoing(true);
        // startForeground must be called promptly after startForegroundService(),
        // so this is unconditional.
        startForeground(NOTIFICATION_ID, nb.build());

        if (!cpuLock.isHeld()) cpuLock.acquire();
        if (wifiLock != null && !wifiLock.isHeld()) wifiLock.acquire();

        // onStartCommand runs on every start request; dropping the pending check first keeps a
        // single polling chain.
        handler.removeCallbacks(checkSession);
        handler.post(checkSession);

        // Not sticky: the service is not restarted on its own after being killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(checkSession);
        if (cpuLock != null && cpuLock.isHeld()) cpuLock.release();
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service runs only as a started service.
        return null;
    }
}
