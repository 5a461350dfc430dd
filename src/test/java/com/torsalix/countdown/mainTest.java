/*
 * Drives the launcher activity `main` under Robolectric. Each test sets the time picker, clicks
 * the start button and advances the main looper's clock, then checks the displayed countdown, the
 * backgrounds, media playback, the time-over dialog and which ringtone is used. `launch` builds a
 * fresh, fully set-up activity before each test, and the `press`, `pass` and `choose` helpers
 * stand in for user input and elapsed time. The settings screen and the countdown are linked
 * through the default shared preferences keys "sonnerie" and "cbox".
 */
package com.torsalix.countdown;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Window;
import android.widget.ListView;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class mainTest {
    private Intent launcher;
    /**
     * The controller is kept so tests can run lifecycle steps on the first activity, even after
     * `screen` is replaced by a rebuilt one.
     */
    private ActivityController<main> controller;
    private main screen;

    @Before
    public void launch() {
        // Host setup: Robolectric's MediaPlayer loads no media unless it is told what the media is.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.torsalix.countdown");
        controller = Robolectric.buildActivity(main.class, launcher).setup();
        screen = controller.get();
        // Idling for zero seconds runs tasks already posted during setup, without moving the
        // clock.
        pass(0);
    }

    /**
     * The zero-second idle after the click runs work posted by the click, so callers see the state
     * right after starting, before any tick.
     */
    private void press(int hours, int minutes) {
        screen.tp.setCurrentHour(hours);
        screen.tp.setCurrentMinute(minutes);
        screen.btnStartCountDown.performClick();
        pass(0);
    }

    /**
     * Advances the looper's fake clock and runs every task that falls due in that span. Passing 0
     * runs only tasks that are already due.
     */
    private void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    private void choose(int menuItem) {
        screen.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, menuItem, 0);
    }

    /**
     * Backgrounds are compared by the resource id they were loaded from, since drawable objects
     * differ between loads.
     */
    private static int shown(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    private void assertStopped() {
        assertEquals("00:00:00", screen.tv.getText().toString());
        assertEquals(0, (int) screen.tp.getCurrentHour());
        assertEquals(0, (int) screen.tp.getCurrentMinute());
        assertEquals(R.drawable.backgroundoff, shown(screen.imgBackground.getBackground()));
        assertEquals(R.drawable.btnoff, shown(screen.btnStartCountDown.getBackground()));
    }

    @Test
    public void launchOpensTheStoppedCountdownScreen() {
        assertEquals(main.class.getName(), launcher.getComponent().getClassName());
        assertTrue(screen.tp.is24HourView());
        assertTrue(screen.tv.isShown());
        assertTrue(screen.btnStartCountDown.isShown());
        assertStopped();
    }

    @Test
    public void startCountsDownEverySecondAndBorrowsAnHour() {
        // The display starts one second below the picked time. For 1:01, it shows 01:00:59, then
        // 01:00:58 after one second, then 00:59:59 after 59 more seconds (60 seconds below
        // 01:00:59).
        press(1, 1);
        assertEquals(R.drawable.backgroundon, shown(screen.imgBackground.getBackground()));
        assertEquals(R.drawable.btnon, shown(screen.btnStartCountDown.getBackground()));
        assertTrue(screen.mp.isPlaying());
        assertEquals("01:00:59", screen.tv.getText().toString());
        pass(1);
        assertEquals("01:00:58", screen.tv.getText().toString());
        pass(59);
        assertEquals("00:59:59", screen.tv.getText().toString());
    }

    @Test
    public void aWholeHourStartsOneSecondBelowIt() {
        // Here the minutes are already zero, so the first second borrows from the hours: 2:00
        // shows 01:59:59.
        press(2, 0);
        assertEquals("01:59:59", screen.tv.getText().toString());
    }

    @Test
    public void startAtZeroStartsNothing() {
        press(0, 0);
        pass(1);
        assertStopped();
        assertFalse(screen.isRunning);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void pressingAgainStopsTheCountdown() {
        // A five-minute countdown lasts 300 seconds. The later 600-second wait outlasts it, which
        // proves the stop cancelled the pending ticks and the time-over dialog.
        press(0, 5);
        pass(3);
        assertFalse(screen.mp.isPlaying());
        screen.btnStartCountDown.performClick();
        assertStopped();
        assertTrue(screen.mp.isPlaying());
        pass(600);
        assertEquals("00:00:00", screen.tv.getText().toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void timeOverWithNoSavedRingtoneRingsTheDefault() {
        // The default ringtone is set before a new activity is built, and the test uses that new
        // one. `controller` still refers to the first activity.
        Uri ringtone = Uri.parse("content://media/internal/audio/media/3");
        RingtoneManager.setActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE, ringtone);
        screen = Robolectric.buildActivity(main.class, launcher).setup().get();
        press(0, 1);
        // A 1:00 start shows 00:00:59, so 60 seconds reach time over.
        pass(60);
        assertEquals(ringtone, screen.ring.getUri());
    }

    @Test
    public void timeOverShowsTheDialogAndRingsTheSavedRingtone() {
        Uri saved = Uri.parse("content://media/internal/audio/media/12");
        PreferenceManager.getDefaultSharedPreferences(screen).edit()
                .putString("sonnerie", saved.toString()).commit();
        press(0, 1);
        pass(60);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.timeover), shadowOf(dialog).getMessage().toString());
        // A dialog that cannot be cancelled can only be closed with its button.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(saved, screen.ring.getUri());
        assertStopped();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pass(0);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void menuOpensSettingsAndQuits() {
        ShadowActivity shadow = shadowOf(screen);
        choose(R.id.item01);
        assertEquals(preferenceUIFrameworkActivity.class.getName(),
                shadow.getNextStartedActivity().getComponent().getClassName());
        // A one-minute countdown is running when quit is chosen. Destroying the activity and then
        // waiting 60 seconds must show no dialog.
        press(0, 1);
        choose(R.id.item02);
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        pass(60);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void keepScreenOnFollowsCboxEachTimeTheScreenStarts() {
        assertFalse(screen.findViewById(R.id.backlayout).getKeepScreenOn());
        PreferenceManager.getDefaultSharedPreferences(screen).edit().putBoolean("cbox", true).commit();
        // The keep-screen-on flag only changes after a stop/restart/resume cycle, not at the
        // moment the preference is written.
        controller.pause().stop().restart().resume();
        assertTrue(screen.findViewById(R.id.backlayout).getKeepScreenOn());
    }

    @Test
    public void settingsSaveTheRingtoneAndKeepScreenOnThatTheCountdownUses() {
        choose(R.id.item01);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        preferenceUIFrameworkActivity settings =
                Robolectric.buildActivity(preferenceUIFrameworkActivity.class, opened).setup().get();
        PreferenceScreen root = settings.getPreferenceScreen();
        assertEquals(settings.getString(R.string.catsoundSetting), root.getPreference(0).getTitle());
        assertEquals(settings.getString(R.string.catdisplaySetting), root.getPreference(1).getTitle());
        ListView list = settings.getListView();
        list.performItemClick(null, 3, 0); // the keep-screen-on check box
        list.performItemClick(null, 1, 0); // the ringtone choice opens the system picker
        Uri picked = Uri.parse("content://media/internal/audio/media/7");
        // The activity result from the picker is returned as a success with the picked URI as its
        // payload, so the preference saves that URI.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        // The countdown activity is restarted, not the settings activity, so it reads the saved
        // values.
        controller.pause().stop().restart().resume();
        assertTrue(screen.findViewById(R.id.backlayout).getKeepScreenOn());
        press(0, 1);
        pass(60);
        assertEquals(picked, screen.ring.getUri());
    }
}
