/*
 * Reacts to the boot-completed broadcast by starting ScreensaverService with a boot action in its
 * extra.
 */
package com.elvodex.screensaver.shatteredscreen.lite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the screensaver service after a reboot. The service checks the enabled pref itself.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action reaching this receiver is ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            context.startService(new Intent(context, ScreensaverService.class)
                    .putExtra(ScreensaverService.ACTION_EXTRA, "com.elvodex.screensaver.shatteredscreen.lite.action.BOOT_COMPLETED"));
        }
    }
}
