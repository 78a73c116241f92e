/*
 * Runs in the background and starts the screensaver activity after the screen turns off, unless
 * the screensaver is disabled, a call is ringing or off-hook, the activity is already active, or
 * the screen-off is being ignored. Start intents carry an action in ACTION_EXTRA, which
 * handleStart reads. A boot start records the boot time and schedules a delayed launch. A finished
 * report marks the next screen-off as one to ignore. ScreenStateReceiver tracks screen state and
 * sends real screen-offs to handleScreenOff, which posts startScreensaverRunnable on mHandler; a
 * screen-on cancels it. ScreensaverManagerReceiver can switch the enabled preference off and stop
 * the service.
 */
package com.elvodex.screensaver.shatteredscreen.lite;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

public class ScreensaverService extends Service {
    /**
     * Taken from this class's package and used as the prefix of every action string below.
     */
    static final String PACKAGE_NAME = ScreensaverService.class.getPackage().getName();
    /**
     * Broadcast action that ScreensaverManagerReceiver listens for.
     */
    static final String ACTION_MANAGE_SCREENSAVER = "com.elvodex.screensaver.intent.action.MANAGE_SCREENSAVER";
    /**
     * Key of the string extra that handleStart compares against the action constants.
     */
    static final String ACTION_EXTRA = "actionExtra";

    /**
     * These finished actions arrive as ACTION_EXTRA values on start intents; of them, only
     * SCREENSAVER_FINISHED_ACTION changes any state.
     */
    static final String SCREENSAVER_FINISHED_ACTION = PACKAGE_NAME + ".intent.action.SCREENSAVER_FINISHED";
    static final String SCREENSAVER_FINISHED_ACTION_WITH_SCREEN_OFF = PACKAGE_NAME + ".intent.action.SCREENSAVER_FINISHED_WITH_SCREEN_OFF";
    static final String SCREENSAVER_FINISHED_ACTION_WITH_TOUCH = PACKAGE_NAME + ".intent.action.SCREENSAVER_FINISHED_WITH_TOUCH";
    static final String SCREENSAVER_FINISHED_ACTION_FROM_ON_STOP = PACKAGE_NAME + ".intent.action.SCREENSAVER_FINISHED_ACTION_FROM_ON_STOP";
    static final String SCREENSAVER_FINISHED_ACTION_FROM_ON_DESTROY = PACKAGE_NAME + ".intent.action.SCREENSAVER_FINISHED_ACTION_FROM_ON_DESTROY";

    static final String SCREENSAVER_LOADED_ACTION = PACKAGE_NAME + ".intent.action.SCREENSAVER_LOADED";

    private PowerManager powerManager = null;
    /**
     * Replaced on each createTemporaryPartialWakelock call; each lock is acquired with a timeout,
     * so it is not released explicitly.
     */
    private PowerManager.WakeLock partialWakeLock = null;

    private BroadcastReceiver mScreenStateReceiver = null;
    /**
     * Overwritten in registerBroadcastReceivers, so the receiver that gets registered is the one
     * created there.
     */
    private ScreensaverManagerReceiver screensaverManagerReceiver = new ScreensaverManagerReceiver();
    private TelephonyManager telephonyManager = null;
    private KeyguardManager keyguardManager = null;

    /**
     * Built with no looper argument, so it runs posted work on the thread that constructs the
     * service.
     */
    private final Handler mHandler = new Handler();

    private static final String LOG_TAG = "ScreensaverService";

    private static final int SCREEN_ON = 1;
    private static final int SCREEN_OFF = 2;

    /**
     * Used both as the delay before the post-boot launch and as the window in which a screen-off
     * after boot is ignored.
     */
    private static final int MAX_BOOT_DELAY_MS = 20000;
    /**
     * -1 means no boot window is pending.
     */
    private long bootTime = -1;

    /**
     * Set when the screensaver reports it finished without turning the screen off; the next
     * SCREEN_OFF broadcast consumes and clears it.
     */
    private boolean programaticScreenOff = false;

    /**
     * Starts as SCREEN_ON so that the first SCREEN_OFF is processed rather than treated as a
     * duplicate.
     */
    private int lastScreenState = SCREEN_ON;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The receivers stay registered for the life of the service and are removed in onDestroy.
        registerBroadcastReceivers();

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // onStartCommand is overridden without calling super, and the default onStartCommand is
        // what calls onStart, so handleStart runs once per start on platforms that use
        // onStartCommand.
        handleStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStart(intent, startId);
        // Sticky restarts can deliver a null intent, which handleStart skips.
        return Service.START_STICKY;
    }

    private void handleStart(Intent intent, int startId) {
        // A disabled preference stops the service whatever the intent asks for.
        if (!Prefs.getScreensaverEnabledPref(this)) {
            stopSelf();
        }
        else if (intent != null) {
            String action = intent.getStringExtra(ACTION_EXTRA);
            if (action != null) {
                // Boot start: the runnable fires 20000 ms later and launches only if the screen is
                // off then, while stillConsideredOnBoot suppresses screen-offs during that window.
                if (action.equals("com.elvodex.screensaver.shatteredscreen.lite.action.BOOT_COMPLETED")) {
                    Log.i(LOG_TAG, "receiver started on boot. waiting for timeout");
                    bootTime = System.currentTimeMillis();
                    mHandler.postDelayed(startScreensaverRunnable, MAX_BOOT_DELAY_MS);
                }
                else if (action.equals(SCREENSAVER_LOADED_ACTION)) {
                    Log.i(LOG_TAG, "screensaver loaded");

                }
                else if (action.equals(SCREENSAVER_FINISHED_ACTION)) {
                    Log.i(LOG_TAG, "screensaver has finished without a screen off");
                    // The screen-off that follows is caused by the screensaver closing, so the
                    // receiver drops it instead of restarting the screensaver.
                    programaticScreenOff = true;
                }
                else if (action.equals(SCREENSAVER_FINISHED_ACTION_WITH_SCREEN_OFF)) {
                    Log.i(LOG_TAG, "screensaver has finished with a screen off");
                }
                else if (action.equals(SCREENSAVER_FINISHED_ACTION_WITH_TOUCH)) {
                    Log.i(LOG_TAG, "screensaver has finished with a touch");
                }
                else if (action.equals(SCREENSAVER_FINISHED_ACTION_FROM_ON_STOP)) {
                    Log.i(LOG_TAG, "screensaver has finished from onStop");
                }
                else if (action.equals(SCREENSAVER_FINISHED_ACTION_FROM_ON_DESTROY)) {
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregister();
    }

    /**
     * Checks run in order: preference, call state, already playing, and only then is a launch
     * scheduled.
     */
    private void handleScreenOff() {
        if (!Prefs.getScreensaverEnabledPref(this)) {
            Log.i(LOG_TAG, "screensaver is disabled");
        }
        else if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING || telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
            Log.i(LOG_TAG, "bypassing starting the screensaver. call state " + telephonyManager.getCallState());
        }
        else if (ScreensaverActivity.active) {
            // already playing, nothing to do
        }
        else {
            Log.i(LOG_TAG, "screensaver is not playing so start it");

            // start at once when the keyguard is showing, otherwise after a short delay
            mHandler.removeCallbacks(startScreensaverRunnable);

            // With the keyguard showing the launch is posted at once; otherwise it waits 5000 ms.
            // Either way a 10 s partial wake lock keeps the CPU running long enough for the
            // delayed post to fire.
            if (inKeyguardRestrictedInputMode()) {
                createTemporaryPartialWakelock();
                mHandler.post(startScreensaverRunnable);
            }
            else {
                createTemporaryPartialWakelock();
                mHandler.postDelayed(startScreensaverRunnable, 5000);
            }
        }
    }

    private void handleScreenOn() {
        // Cancels a launch still waiting in its delay, for example when the screen comes back on
        // within the 5000 ms.
        mHandler.removeCallbacks(startScreensaverRunnable);
    }

    private Runnable startScreensaverRunnable = new Runnable() {
        public void run() {
            // The screen state is checked again at run time because it may have changed since the
            // runnable was posted.
            if (!powerManager.isScreenOn()) {
                Prefs.startScreensaverActivity(ScreensaverService.this, ScreensaverService.class.toString());
            }
            else {
                Log.i(LOG_TAG, "screen is on now. wait for screen off broadcasts as usual");
            }
        }
    };

    private void createTemporaryPartialWakelock() {
        // Each call creates a new lock and overwrites the field; the earlier lock expires on its
        // own 10 s timeout.
        partialWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ss_partial");
        partialWakeLock.acquire(10 * 1000);
    }

    public synchronized boolean inKeyguardRestrictedInputMode() {
        // A null KeyguardManager counts as not locked, which selects the delayed path in
        // handleScreenOff.
        return keyguardManager != null ? keyguardManager.inKeyguardRestrictedInputMode() : false;
    }

    private void registerBroadcastReceivers() {
        // Screen on and off broadcasts are delivered only to receivers registered at runtime, not
        // to ones declared in the manifest, so they are registered here.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mScreenStateReceiver = new ScreenStateReceiver();
        this.registerReceiver(mScreenStateReceiver, filter);

        IntentFilter filter2 = new IntentFilter(ACTION_MANAGE_SCREENSAVER);
        screensaverManagerReceiver = new ScreensaverManagerReceiver();
        this.registerReceiver(screensaverManagerReceiver, filter2);
    }

    private void unregister() {
        unregisterScreenStateReceiver();
        unregisterScreensaverManagerReceiver();
    }

    private void unregisterScreenStateReceiver() {
        // unregisterReceiver throws if the receiver is not registered; the catch logs that, and
        // nulling the field makes a second call a no-op.
        try {
            if (mScreenStateReceiver != null) {
                unregisterReceiver(mScreenStateReceiver);
                mScreenStateReceiver = null;
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "Failed to unregister receiver", e);
        }
    }

    private void unregisterScreensaverManagerReceiver() {
        try {
            if (screensaverManagerReceiver != null) {
                unregisterReceiver(screensaverManagerReceiver);
                screensaverManagerReceiver = null;
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "Failed to unregister receiver", e);
        }
    }

    /**
     * Returns true at most once per boot: within 20000 ms of the boot start it clears bootTime.
     * For example, a screen-off 8000 ms after boot returns true; one at 25000 ms returns false,
     * and every later call also returns false because the elapsed time only grows.
     */
    private boolean stillConsideredOnBoot() {
        if (bootTime != -1 && ((System.currentTimeMillis() - bootTime) < MAX_BOOT_DELAY_MS)) {
            bootTime = -1;
            return true;
        }
        return false;
    }

    public class ScreensaverManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_MANAGE_SCREENSAVER)) {
                // Defaults to true, so a broadcast without the extra disables the screensaver.
                boolean disable = intent.getBooleanExtra("disableScreensaver", true);
                String packageNameOfSender = intent.getStringExtra("packageNameOfSender");
                // A broadcast that names this app's own package never disables it.
                if (packageNameOfSender != null && packageNameOfSender.equals(ScreensaverService.this.getPackageName())) {
                    disable = false;
                }
                if (disable) {
                    // The saved false makes every later handleStart stop the service at once.
                    Prefs.saveScreensaverEnabledPref(ScreensaverService.this, false);
                    stopSelf();
                }
            }
        }
    }

    private class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Log.i(LOG_TAG, "screen has been turned off");
                // Repeated SCREEN_OFF broadcasts with no SCREEN_ON in between are dropped.
                if (lastScreenState == SCREEN_OFF) {
                    Log.i(LOG_TAG, "screen was already off. ignore");
                    return;
                }
                else if (lastScreenState == SCREEN_ON) {
                    // The state is marked off before the flag and boot checks, so even an ignored
                    // screen-off counts as the screen being off.
                    lastScreenState = SCREEN_OFF;
                    if (programaticScreenOff) {
                        Log.i(LOG_TAG, "programmatic screen off. ignore");
                        programaticScreenOff = false;
                        return;
                    }
                    else if (stillConsideredOnBoot()) {
                        return;
                    }
                    else {
                        handleScreenOff();
                    }
                }
            }
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.i(LOG_TAG, "screen has been turned on");
                // Any SCREEN_ON resets the tracked state and cancels a pending launch.
                lastScreenState = SCREEN_ON;
                handleScreenOn();
            }
        }
    }
}
