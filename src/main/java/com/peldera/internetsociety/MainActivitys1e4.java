/*
 * Plays one step's audio from a raw resource. The screen has play, pause, stop, skip and rewind
 * buttons, a progress bar and a bar for the system music volume, and it returns to MainActivity
 * when the track ends. onCreate wires the views and listeners, then reads the "myKey" preferences:
 * a "value" of "main" sends the user straight back, and the per-step "values1eN" flag decides
 * whether playback starts at once ("isplaying") or waits for the play button. lireMedia starts the
 * player and the UpdateSongTime loop, which copies the position into startTime every 100 ms for
 * the skip buttons to read. Pausing, or a ringing call, writes "isplaying" so the next launch
 * plays at once, and completion writes "value" as "main".
 */
package com.peldera.internetsociety;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.TimeUnit;

public class MainActivitys1e4 extends AppCompatActivity {

    private MediaPlayer mediaPlayer;
    /**
     * Playback position in milliseconds; set by lireMedia, refreshed every 100 ms by
     * UpdateSongTime and moved directly by the skip buttons.
     */
    private double startTime = 0;
    /**
     * Track duration in milliseconds; it stays 0 until lireMedia runs, so skipping forward is
     * refused before the first play.
     */
    private double finalTime = 0;

    private Handler myHandler = new Handler();
    /**
     * Jump sizes in milliseconds (5 seconds each way) for the forward and rewind buttons.
     */
    private int forwardTime = 5000;
    private int backwardTime = 5000;
    private SeekBar seekbar;
    private TextView tempscompter, tempstotal;
    private Button pause, jouer, arret;
    private ImageView iv;
    private Button avancer, recule;
    private LinearLayout seekLin;

    /**
     * Volume bar bound to STREAM_MUSIC by initBar; mgr must be set first because initBar reads the
     * stream's range from it.
     */
    private SeekBar music = null;
        //declare class-level
    private AudioManager mgr=null;

    /**
     * Stays 0 until the first lireMedia call sets the progress bar's maximum to the track
     * duration.
     */
    public int oneTimeOnly = 0;

    private PhoneStateListener phoneStateListener;

    // The step of séance 1 that this screen plays, and its audio.
    private final int etape;
    private final int audio;

    /**
     * Default screen: step 4 with its matching raw audio.
     */
    public MainActivitys1e4() {
        this(4, R.raw.seance1etape4);
    }

    /**
     * Lets a subclass reuse this screen with another step number and audio resource; etape selects
     * the "values1eN" and "dejaN" preference keys.
     */
    protected MainActivitys1e4(int etape, int audio) {
        this.etape = etape;
        this.audio = audio;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_s1e4);

        //instantiate elements of class-level
        mgr = (AudioManager)getSystemService(AUDIO_SERVICE);

        //locate and initialize all seekbar(s)
        music = findViewById(R.id.music_control);

        //initialize all seekbar(s)
        initBar(music, AudioManager.STREAM_MUSIC);

        avancer = findViewById(R.id.avancer);
        pause = findViewById(R.id.pause);
        jouer = findViewById(R.id.jouer);
        arret = findViewById(R.id.arret);
        recule = findViewById(R.id.recule);
        iv = findViewById(R.id.imageView1);
        seekLin = findViewById(R.id.seekLin);

        jouer.setVisibility(View.GONE);

        tempscompter = findViewById(R.id.tempscompter);
        tempstotal = findViewById(R.id.tempstotal);

        // Created before the preference check, so the redirect branch below must release it.
        mediaPlayer = MediaPlayer.create(MainActivitys1e4.this, audio);

        seekbar = findViewById(R.id.seekBar);

        seekbar.setProgress(0);

        seekLin.setVisibility(View.GONE);

        SharedPreferences base = getSharedPreferences("myKey", MODE_PRIVATE);
        // A stored "value" of "main" (written when any track completes) sends the user back to
        // MainActivity instead of showing this step.
        if ((base.getString("value", "")).equalsIgnoreCase("main")){

            // Returning here skips the listener setup, so phoneStateListener stays null, and
            // onDestroy's null check covers that.
            mediaPlayer.release();
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // CLEAR_TOP removes the activities above an existing MainActivity instead of stacking
            // a new copy on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }
        //------------------------------------------------------------
        //Verifie si la musique est deja lu
        String s = getSharedPreferences("myKey", MODE_PRIVATE).getString("values1e" + etape, "");
        //Entant que deja lu
        if (s.equalsIgnoreCase("isplaying")){
            lireMedia();

            //A deja charger media
            SharedPreferences.Editor editor = getSharedPreferences("myKey", MODE_PRIVATE).edit();
            // Reset right after auto-starting, so a later launch waits for the play button unless
            // pause or a call sets "isplaying" again.
            editor.putString("values1e" + etape, "noplaying");
            editor.apply();
        }
        else if(s.equalsIgnoreCase("noplaying")){//no launch
            // "dejaN" is written only in onDestroy. Until this screen has been destroyed once, a
            // "noplaying" start shows just the play button.
            if (!(getSharedPreferences("myKey", MODE_PRIVATE).getString("deja" + etape, "").equalsIgnoreCase("deja" + etape))){
                pause.setVisibility(View.GONE);
                jouer.setVisibility(View.VISIBLE);
                arret.setVisibility(View.GONE);

                pause.setEnabled(false);
                jouer.setEnabled(true);
            }
        }

        jouer.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                    // Guarding on isPlaying keeps a second tap from calling start on a player that
                    // is already running. lireMedia also sets up the times, the refresh loop and
                    // the completion listener.
                    if(!mediaPlayer.isPlaying()){
                        // lireMedia also switches the buttons to the playing state; the lines
                        // below repeat that for the case where the player was already running.
                        lireMedia();
                    }
                    pause.setVisibility(View.VISIBLE);
                    jouer.setVisibility(View.GONE);
                    arret.setVisibility(View.VISIBLE);
                    pause.setEnabled(true);
                    jouer.setEnabled(false);
                    arret.setEnabled(true);

                    SharedPreferences.Editor editor = getSharedPreferences("myKey", MODE_PRIVATE).edit();
                    // Starting by hand clears the flag, so leaving now does not trigger an
                    // automatic start next time.
                    editor.putString("values1e" + etape, "noplaying");
                    editor.apply();
                }
        });


        pause.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(mediaPlayer.isPlaying()){
                    mediaPlayer.pause();
                }
                pause.setVisibility(View.GONE);//pause est caché
                jouer.setVisibility(View.VISIBLE);//la button jouer est visible et prend sa place
                arret.setVisibility(View.VISIBLE);

                pause.setEnabled(false);
                jouer.setEnabled(true);


                SharedPreferences.Editor editor = getSharedPreferences("myKey", MODE_PRIVATE).edit();
                // A pause stores "isplaying", so reopening this screen starts playback at once
                // rather than waiting for a tap.
                editor.putString("values1e" + etape, "isplaying");
                editor.apply();
            }
        });

        arret.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(mediaPlayer.isPlaying()){
                    mediaPlayer.pause();
                }
                // Rewinding to 0 makes the next play start from the beginning. The stored flag is
                // left as it was.
                mediaPlayer.seekTo(0);

                arret.setVisibility(View.GONE);
                jouer.setVisibility(View.VISIBLE);//la button jouer est visible et prend sa place
                pause.setVisibility(View.GONE);

                pause.setEnabled(false);
                jouer.setEnabled(true);
                arret.setEnabled(false);

            }
        });

        avancer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Example with finalTime 60000: startTime 12000 gives 17000, which is within
                // range, so it seeks there; startTime 57000 gives 62000, which is refused.
                // startTime is updated at once, so two taps within 100 ms add up before the loop
                // refreshes it.
                if (((int) startTime + forwardTime) <= finalTime) {
                    startTime += forwardTime;
                    mediaPlayer.seekTo((int) startTime);
                } else {
                    Toast.makeText(getApplicationContext(), "Avance impossible", Toast.LENGTH_SHORT).show();
                }
            }
        });

        recule.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The result must be strictly above 0: startTime 5000 gives 0, which is refused,
                // while 5001 seeks to 1.
                if (((int) startTime - backwardTime) > 0) {
                    startTime -= backwardTime;
                    mediaPlayer.seekTo((int) startTime);
                } else {
                    Toast.makeText(getApplicationContext(), "Retour impossible", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // On ringing it does what the pause button does, including storing "isplaying"; other call
        // states only reach the superclass.
        phoneStateListener = new PhoneStateListener() {

            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                    pause.setVisibility(View.GONE);//pause est caché
                    jouer.setVisibility(View.VISIBLE);//la button jouer est visible et prend sa place
                    arret.setVisibility(View.VISIBLE);

                    pause.setEnabled(false);
                    jouer.setEnabled(true);

                    SharedPreferences.Editor editor = getSharedPreferences("myKey", MODE_PRIVATE).edit();
                    editor.putString("values1e" + etape, "isplaying");
                    editor.apply();
                }

                super.onCallStateChanged(state, incomingNumber);
            }
        };

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if(telephonyManager != null) {
            // Registered only on the normal path; onDestroy unregisters it with LISTEN_NONE.
            telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Stops the refresh loop before the release, so it never polls a released player.
                myHandler.removeCallbacksAndMessages(null);
                mediaPlayer.release();
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Starts playback if stopped, reads the duration and position, sets the bar maximum once,
     * shows both times, switches the buttons to the playing state, restarts the refresh loop and
     * installs the completion handler. Every play path goes through here, whether by tap or by an
     * automatic start in onCreate.
     */
    public void lireMedia() {
        mediaPlayer.setVolume(100, 100);

        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }

        finalTime = mediaPlayer.getDuration();
        startTime = mediaPlayer.getCurrentPosition();

        // setMax runs only for the first lireMedia call of this screen.
        if (oneTimeOnly == 0) {
            seekbar.setMax((int) finalTime);
            oneTimeOnly = 1;
        }

        // Minutes, then the remaining seconds: 185000 ms gives 3 minutes and 185 − 180 = 5
        // seconds, shown as "3 min, 5 sec".
        tempstotal.setText(String.format("%d min, %d sec",
                TimeUnit.MILLISECONDS.toMinutes((long) finalTime),
                TimeUnit.MILLISECONDS.toSeconds((long) finalTime) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) finalTime))));


        tempscompter.setText(String.format("%d min, %d sec",
                TimeUnit.MILLISECONDS.toMinutes((long) startTime),
                TimeUnit.MILLISECONDS.toSeconds((long) startTime) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime))));


        jouer.setVisibility(View.GONE);
        arret.setVisibility(View.VISIBLE);
        pause.setVisibility(View.VISIBLE);
        // Starts the 100 ms refresh loop that keeps startTime, the timer text and the progress bar
        // current. A loop left from an earlier play is dropped first, so only one runs.
        myHandler.removeCallbacks(UpdateSongTime);
        myHandler.postDelayed(UpdateSongTime, 100);
        pause.setEnabled(true);
        jouer.setEnabled(false);
        arret.setEnabled(true);



        // Setting the listener again on each call replaces the earlier one, so only one completion
        // handler exists.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

                SharedPreferences.Editor editor = getSharedPreferences("myKey", MODE_PRIVATE).edit();
                // "main" makes this screen's onCreate, and Splashscreen, route to MainActivity
                // from now on.
                editor.putString("value", "main");
                editor.apply();

                myHandler.removeCallbacks(UpdateSongTime);
                mediaPlayer.release();
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Reposts itself every 100 ms until removeCallbacks stops it. It runs on the looper of the
     * thread that built myHandler, here the UI thread, so it can update the views directly.
     */
    private Runnable UpdateSongTime = new Runnable() {

        @Override
        public void run() {
            startTime = mediaPlayer.getCurrentPosition();

            tempscompter.setText(String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes((long) startTime),
                    TimeUnit.MILLISECONDS.toSeconds((long) startTime) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime)))
            );

            // The progress scale is milliseconds, matching the maximum set from finalTime.
            seekbar.setProgress((int) startTime);
            myHandler.postDelayed(this, 100);
        }
    };

    private void initBar(final SeekBar bar, final int stream)
    {
        // The bar's range is the stream's own volume steps, so progress maps one to one onto
        // setStreamVolume.
        bar.setMax(mgr.getStreamMaxVolume(stream));
        bar.setProgress(mgr.getStreamVolume(stream));
        // Attached after setProgress, so the initial sync does not write the volume back; later
        // changes do, whether made by the user or by code.
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // FLAG_PLAY_SOUND makes the system play a short tone at the new level.
                mgr.setStreamVolume(stream, progress, AudioManager.FLAG_PLAY_SOUND);
            }
        });
    }

    @Override
    protected void onStop() {

        super.onStop();

        // check if the application's activity is on top
        if (!(((ActivityManager)getSystemService(ACTIVITY_SERVICE)).getRunningTasks(Integer.MAX_VALUE).get(0).topActivity.getPackageName().equalsIgnoreCase(this.getPackageName()))) {

            //You are in another application
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SharedPreferences.Editor editor = getSharedPreferences("myKey", MODE_PRIVATE).edit();
        // Marks that this step has been destroyed once; onCreate's "noplaying" branch reads this
        // key.
        editor.putString("deja" + etape, "deja" + etape);
        editor.apply();

        // The player, its refresh loop and the call listener go with the screen.
        myHandler.removeCallbacks(UpdateSongTime);
        mediaPlayer.release();
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null && phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }
}
