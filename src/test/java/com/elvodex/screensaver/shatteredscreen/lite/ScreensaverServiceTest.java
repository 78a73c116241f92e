/*
 * Tests how ScreensaverService reacts to screen, boot, call and management broadcasts by driving
 * broadcasts and the main looper, then checking whether ScreensaverActivity was started. Each test
 * resets the static ScreensaverActivity.active flag and creates a new service before it runs.
 * screen() sets the PowerManager's interactive state before it sends the matching broadcast.
 * screensaverStarted() reads and then clears the queue of started activities, so each check sees
 * only the starts since the previous check.
 */
package com.elvodex.screensaver.shatteredscreen.lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScreensaverServiceTest {

    private ScreensaverService service;

    @Before
    public void startService() {
        // The flag is static, so a value left behind by another test would otherwise block starts
        // here.
        ScreensaverActivity.active = false;
        service = Robolectric.buildService(ScreensaverService.class).create().get();
    }

    private static void screen(boolean on) {
        // Interactive state is set before the broadcast so that a service reading the PowerManager
        // agrees with the broadcast it receives.
        shadowOf((PowerManager) Host.app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
        Host.app().sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
    }

    private static void after(long seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    /** True when the screensaver was started since the last call. */
    private static boolean screensaverStarted() {
        Intent started = shadowOf(Host.app()).getNextStartedActivity();
        // Clearing the queue makes the next call see only new starts.
        shadowOf(Host.app()).clearNextStartedActivities();
        return started != null && started.getComponent().getClassName().equals(ScreensaverActivity.class.getName());
    }

    @Test
    public void screenOffStartsTheScreensaverFiveSecondsLaterWhileStillOff() {
        screen(false);
        after(4);
        assertFalse(screensaverStarted());
        after(1);
        // No start at 4 s and a start at 5 s, so the delay is five seconds.
        assertTrue(screensaverStarted());
    }

    @Test
    public void screenOnBeforeThatCancelsIt() {
        screen(false);
        after(2);
        // Turning the screen back on 2 s into the delay means nothing starts even 10 s later.
        screen(true);
        after(10);
        assertFalse(screensaverStarted());
    }

    @Test
    public void underTheKeyguardItStartsAtOnce() {
        // With restricted input mode on, as under a keyguard, the start happens at once with no
        // looper advance.
        shadowOf((KeyguardManager) Host.app().getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        screen(false);
        assertTrue(screensaverStarted());
    }

    @Test
    public void nothingStartsInACallWhilePlayingOrWhenDisabled() {
        TelephonyManager telephony = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        screen(false);
        after(6);
        assertFalse(screensaverStarted());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);

        ScreensaverActivity.active = true;
        // The screen goes on before each off so that the next off is not treated as a repeat of
        // the last.
        screen(true);
        screen(false);
        after(6);
        assertFalse(screensaverStarted());
        ScreensaverActivity.active = false;

        Prefs.saveScreensaverEnabledPref(Host.app(), false);
        screen(true);
        screen(false);
        after(6);
        assertFalse(screensaverStarted());
    }

    @Test
    public void ignoresARepeatedScreenOffAndTheOneAfterAFinishWithoutScreenOff() {
        screen(false);
        after(6);
        assertTrue(screensaverStarted());
        screen(false);
        after(6);
        // A second screen-off with no screen-on in between is ignored.
        assertFalse(screensaverStarted());

        // A finish without screen-off makes the service skip exactly one later off cycle: the next
        // off is ignored and the one after starts the screensaver.
        service.onStartCommand(new Intent().putExtra("actionExtra", ScreensaverService.SCREENSAVER_FINISHED_ACTION), 0, 2);
        screen(true);
        screen(false);
        after(6);
        assertFalse(screensaverStarted());
        screen(true);
        screen(false);
        after(6);
        assertTrue(screensaverStarted());
    }

    @Test
    public void manageScreensaverFromAnotherPackageTurnsItOffAndStopsTheService() {
        // This app's own disable-others broadcast leaves the pref enabled and keeps the service
        // running.
        Prefs.sendDisableAllOtherScreensaversBroadcast(Host.app());
        ShadowLooper.idleMainLooper();
        assertTrue(Prefs.getScreensaverEnabledPref(Host.app()));
        assertFalse(shadowOf(service).isStoppedBySelf());

        // Only a manage broadcast from another package with disableScreensaver true turns the pref
        // off and stops the service.
        Host.app().sendBroadcast(new Intent(ScreensaverService.ACTION_MANAGE_SCREENSAVER)
                .putExtra("disableScreensaver", true).putExtra("packageNameOfSender", "com.example.other"));
        ShadowLooper.idleMainLooper();
        assertFalse(Prefs.getScreensaverEnabledPref(Host.app()));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aDisabledPrefStopsIt() {
        Prefs.saveScreensaverEnabledPref(Host.app(), false);
        // Even an empty start command checks the pref and stops the service when it is disabled.
        service.onStartCommand(new Intent(), 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void bootStartsTheServiceWithItsActionAndTheScreensaverTwentySecondsOn() {
        // The service from the @Before method is destroyed so that only the boot-started instance
        // is expected to act.
        service.onDestroy();
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Intent boot = shadowOf(Host.app()).getNextStartedService();
        assertEquals(ScreensaverService.class.getName(), boot.getComponent().getClassName());

        // The service is rebuilt with the intent the boot receiver sent, so it sees the boot
        // action.
        ServiceController<ScreensaverService> booted = Robolectric.buildService(ScreensaverService.class, boot).create().startCommand(0, 1);
        screen(false);
        after(6);
        assertFalse("the screen off inside the boot window is ignored", screensaverStarted());
        after(14);
        // 6 + 14 = 20 s after boot, a screen-off that arrived inside the window still starts the
        // screensaver.
        assertTrue(screensaverStarted());
        booted.destroy();
    }
}
