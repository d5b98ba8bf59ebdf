/*
 * Robolectric tests that open step screens and drive their buttons, clock, keys, volume bar, phone
 * state and lifecycle, then check the player, the views, the started activity and the "myKey"
 * preferences. Each test first records a one-minute length for every audio file, then opens a
 * screen through open or build. build keeps the controller, screen and player in fields that the
 * click helper and the assertions read. Helpers for preferences, started activities and calls come
 * from SplashscreenTest.
 */
package com.peldera.internetsociety;

import static com.peldera.internetsociety.SplashscreenTest.app;
import static com.peldera.internetsociety.SplashscreenTest.nextStarted;
import static com.peldera.internetsociety.SplashscreenTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivitys1e4Test {

    /**
     * Kept so that a test can recreate or destroy the same screen later.
     */
    private ActivityController<? extends MainActivitys1e4> controller;
    private MainActivitys1e4 screen;
    private MediaPlayer player;

    /** Opens a step screen as the main screen does: with its play flag at "isplaying". */
    private void open(Class<? extends MainActivitys1e4> step, int n) {
        // commit writes at once, so the flag is in place before the screen's onCreate reads it.
        prefs().edit().putString("values1e" + n, "isplaying").commit();
        build(step);
    }

    /**
     * Sets up a step screen. From then on its player fails as a device's does: a call in a wrong
     * state is an error.
     */
    private void build(Class<? extends MainActivitys1e4> step) {
        // setup runs the screen through create, start and resume, so it is fully shown before the
        // checks.
        controller = Robolectric.buildActivity(step).setup();
        screen = controller.get();
        // Reads the private field "mediaPlayer", so renaming that field breaks every test here.
        player = ReflectionHelpers.getField(screen, "mediaPlayer");
        // Set only after setup, so calls made while the screen is being created are not held to
        // these rules.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Runs the work that the click posted to the main looper before the test checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        // Gives each audio file a 60000 ms length, the source of the "1 min, 0 sec" and 60000
        // values checked below.
        SplashscreenTest.registerAudio();
    }

    @Test
    public void mainScreenStepOpensItsScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Step 3's button should store "seance1etape3" as the screen to reopen, set its play flag
        // and start the step 3 screen.
        main.findViewById(R.id.etape3).performClick();
        assertEquals("seance1etape3", prefs().getString("value", ""));
        assertEquals("isplaying", prefs().getString("values1e3", ""));
        assertEquals(MainActivitys1e3.class.getName(), nextStarted(main));
    }

    @Test
    public void stepPlaysPausesAndStops() {
        open(MainActivitys1e4.class, 4);
        assertTrue(player.isPlaying());
        assertEquals("1 min, 0 sec", ((TextView) screen.findViewById(R.id.tempstotal)).getText().toString());
        // Once playing, the flag turns to "noplaying", so reopening this step at launch waits for
        // play.
        assertEquals("noplaying", prefs().getString("values1e4", ""));

        // Moves the clock 10 s ahead so that pause happens mid-track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        click(R.id.pause);
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.jouer).getVisibility());
        // Pausing sets the flag back to "isplaying".
        assertEquals("isplaying", prefs().getString("values1e4", ""));

        click(R.id.arret);
        assertEquals(0, player.getCurrentPosition());
    }

    @Test
    public void forwardAndBackJumpFiveSeconds() {
        open(MainActivitys1e4.class, 4);
        click(R.id.avancer);
        // Forward from 0 lands on 5000 ms, a five-second jump.
        assertEquals(5000, player.getCurrentPosition());

        click(R.id.recule);
        // Going back from 5000 ms is refused with a toast, and the position stays the same.
        assertEquals("Retour impossible", ShadowToast.getTextOfLatestToast());
        assertEquals(5000, player.getCurrentPosition());
    }

    @Test
    public void volumeBarSetsMusicVolume() {
        open(MainActivitys1e4.class, 4);
        ((SeekBar) screen.findViewById(R.id.music_control)).setProgress(3);
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void audioEndReturnsToMainScreen() {
        open(MainActivitys1e4.class, 4);
        // 61 s is past the 60 s length, so the end of the audio fires, storing "main" and starting
        // the main screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("main", prefs().getString("value", ""));
        assertEquals(MainActivity.class.getName(), nextStarted(screen));
    }

    @Test
    public void backKeyReturnsToMainScreen() {
        open(MainActivitys1e4.class, 4);
        // Only the key-down event is sent, and it alone must lead back to the main screen.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(MainActivity.class.getName(), nextStarted(screen));
    }

    @Test
    public void ringingCallPausesAudio() {
        open(MainActivitys1e4.class, 4);
        SplashscreenTest.ring();
        assertFalse(player.isPlaying());
        // A ringing call pauses the audio but leaves the flag at "isplaying".
        assertEquals("isplaying", prefs().getString("values1e4", ""));
    }

    @Test
    public void stepReopenedAtLaunchWaitsForPlay() {
        prefs().edit().putString("values1e4", "noplaying").commit();
        // Built directly, not through build, so the player keeps its default state checks.
        screen = Robolectric.buildActivity(MainActivitys1e4.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.jouer).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void stopThenPlayOnFreshScreenPlaysToEnd() {
        // No play flag is stored, so the screen opens with the flag empty.
        build(MainActivitys1e4.class);
        click(R.id.arret);
        // Under EMULATE, start in the stopped state is invalid, so play has to make the player
        // startable again for this test to pass.
        click(R.id.jouer);
        assertTrue(player.isPlaying());
        assertEquals("1 min, 0 sec", ((TextView) screen.findViewById(R.id.tempstotal)).getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(MainActivity.class.getName(), nextStarted(screen));
    }

    @Test
    public void destroyedScreenLetsGoOfPlayerAndCalls() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app(), MainActivitys1e4.class);
        // The activity manager reports the step screen as its top task while that screen is
        // recreated and destroyed.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        open(MainActivitys1e4.class, 4);
        controller.recreate();
        // Recreating the screen should release the old instance's player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        controller.pause().stop().destroy();
        // A call after destroy must not reach the released player, where EMULATE would turn any
        // call into an error.
        SplashscreenTest.ring();

        open(MainActivitys1e4.class, 4);
        // A fresh screen gets a fresh player; the seek bar's maximum equals the 60000 ms length.
        assertEquals(60000, ((SeekBar) screen.findViewById(R.id.seekBar)).getMax());
    }

    @Test
    public void stepOpenedAfterAudioEndedHandsBack() {
        // "main" with "isplaying" is what stays stored after a step's audio has ended.
        prefs().edit().putString("value", "main").putString("values1e4", "isplaying").commit();
        build(MainActivitys1e4.class);
        // Such a screen finishes at once, releases its player and starts the main screen.
        assertTrue(screen.isFinishing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(MainActivity.class.getName(), nextStarted(screen));
    }

    @Test
    public void eachStepPlaysItsOwnAudio() {
        open(MainActivitys1e1.class, 1);
        assertTrue(player.isPlaying());
        // The player's source is step 1's own audio resource.
        assertEquals(SplashscreenTest.source(R.raw.seance1etape1), shadowOf(player).getDataSource());
        assertEquals("noplaying", prefs().getString("values1e1", ""));
        // Step 1 touches only its own flag; step 4's flag stays unset.
        assertEquals("", prefs().getString("values1e4", ""));
    }
}
