package app.state;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;

/**
 * Power and screen readings recorded with wake lock events.
 */
public abstract class DeviceState {
    /**
     * Bit 1 set while the screen is interactive, bit 0 while on external power; -1 when the power
     * service is missing.
     */
    public static int getDeviceId(Context context) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (power == null) {
            return -1;
        }
        Intent battery = batteryStatus(context);
        int plugged = battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        return (power.isInteractive() ? 2 : 0) | (plugged != 0 ? 1 : 0);
    }

    /**
     * Battery level as a fraction of its scale; NaN when the battery status is unknown.
     */
    public static float getDeviceState(Context context) {
        Intent battery = batteryStatus(context);
        if (battery == null) {
            return Float.NaN;
        }
        return battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / (float) battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
    }

    private static Intent batteryStatus(Context context) {
        return context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }
}
