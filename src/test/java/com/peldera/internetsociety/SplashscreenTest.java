/*
 * Robolectric tests for the launch screen, plus static helpers that MainActivitys1e4Test also
 * uses: the application, recorded audio lengths, audio source URIs, the "myKey" preferences, the
 * next started activity and a ringing call. launch resolves the screen from the package's launch
 * intent, so each test starts from whatever the manifest names as launcher. The tests cover the
 * welcome audio, its end, relaunch into the stored screen, the back-key quit dialog and a ringing
 * call.
 */
package com.peldera.internetsociety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SplashscreenTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What a device reads from each audio file: its length, here one minute. */
    static void registerAudio() {
        for (int id : new int[] {R.raw.accueil, R.raw.seance1etape1, R.raw.seance1etape2,
                R.raw.seance1etape3, R.raw.seance1etape4}) {
            // MediaInfo takes a duration of 60000 ms and a preparation delay of 0, so prepare
            // completes at once.
            ShadowMediaPlayer.addMediaInfo(source(id), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    static DataSource source(int id) {
        return DataSource.toDataSource("android.resource://" + app().getPackageName() + "/" + id);
    }

    static SharedPreferences prefs() {
        // The same file name and mode the app uses, so tests read and seed what the screens store.
        return app().getSharedPreferences("myKey", Context.MODE_PRIVATE);
    }

    static String nextStarted(Activity activity) {
        // Takes the next started intent off the queue, so each call returns a different start; it
        // throws if nothing was started.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    static void ring() {
        // Sets a ringing call state, which the shadow passes to the app's registered call-state
        // listeners.
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "0102030405");
    }

    /** Starts the app as a launcher does: the package's launch intent. */
    static Splashscreen launch() throws Exception {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The cast fails if the manifest's launcher is not Splashscreen.
        return (Splashscreen) Robolectric.buildActivity(launcher, intent).setup().get();
    }

    @Before
    public void setUp() {
        registerAudio();
    }

    @Test
    public void firstLaunchPlaysWelcomeAudio() throws Exception {
        Splashscreen splash = launch();
        // Reads the private field "mediaBienvenu".
        MediaPlayer player = ReflectionHelpers.getField(splash, "mediaBienvenu");
        assertTrue(player.isPlaying());
        // On first launch "value" holds "isplaying", and the skip button stays hidden.
        assertEquals("isplaying", prefs().getString("value", ""));
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.btn_passe).getVisibility());
    }

    @Test
    public void welcomeAudioEndOpensMainScreen() throws Exception {
        Splashscreen splash = launch();
        // 61 s runs past the 60 s welcome audio, so its end fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("main", prefs().getString("value", ""));
        assertEquals(MainActivity.class.getName(), nextStarted(splash));
    }

    @Test
    public void laterLaunchOpensStoredScreen() throws Exception {
        prefs().edit().putString("value", "main").commit();
        assertEquals(MainActivity.class.getName(), nextStarted(launch()));

        prefs().edit().putString("value", "seance1etape2").commit();
        assertEquals(MainActivitys1e2.class.getName(), nextStarted(launch()));
        // Reopening a step at launch sets that step's flag to "noplaying", so it waits for play.
        assertEquals("noplaying", prefs().getString("values1e2", ""));
    }

    @Test
    public void backKeyAsksBeforeQuitting() throws Exception {
        Splashscreen splash = launch();
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Sends a full press, key-down then key-up.
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // appcompat's title view holds the dialog's title.
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Quitter l'application!", title.getText().toString());
        // The screen stays open until the quit is confirmed.
        assertFalse(splash.isFinishing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posted before checking that the screen finishes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void ringingCallStopsWelcomeAudio() throws Exception {
        Splashscreen splash = launch();
        MediaPlayer player = ReflectionHelpers.getField(splash, "mediaBienvenu");
        ring();
        // Unlike a step screen, which only pauses on a call, this screen releases its player,
        // leaving it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
