package com.dravalin.relink;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;

import org.libsdl.app.SDLActivity;

/**
 * Device health readings as zero-argument statics; each returns a sentinel
 * value when the reading is unavailable.
 */
public final class DeviceStats {

    private DeviceStats() {}

    /** Battery temperature in tenths of a degree C (408 = 40.8 C); MIN_VALUE if unknown. */
    public static int batteryTempTenths() {
        try {
            Context ctx = SDLActivity.getContext();
            if (ctx == null) return Integer.MIN_VALUE;
            // A null receiver registers nothing and just returns the last sticky
            // ACTION_BATTERY_CHANGED intent, so nothing needs unregistering.
            Intent bat = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            return bat == null ? Integer.MIN_VALUE
                    : bat.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
        } catch (Exception e) {
            return Integer.MIN_VALUE;
        }
    }

    /** Current THERMAL_STATUS_*: 0 none, 1 light, 2 moderate, 3 severe, 4 critical; -1 unavailable. */
    public static int thermalStatus() {
        try {
            PowerManager pm = powerManager();
            // getCurrentThermalStatus exists from API 29 (Q); older devices fall through to -1.
            if (pm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                return pm.getCurrentThermalStatus();
        } catch (Exception ignored) {
        }
        return -1;
    }

    /** Thermal headroom (1.0 = at the throttle limit); NaN if unavailable. */
    public static float thermalHeadroom() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return Float.NaN;
        try {
            PowerManager pm = powerManager();
            // Asks for the headroom forecast 10 seconds ahead. The call exists from API 30 (R),
            // hence the early return above.
            if (pm != null) return pm.getThermalHeadroom(10);
        } catch (Exception ignored) {
        }
        return Float.NaN;
    }

    /**
     * Null when SDL has no context yet; callers report that as unavailable.
     */
    private static PowerManager powerManager() {
        Context ctx = SDLActivity.getContext();
        return ctx == null ? null : (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
    }
}
