/*
 * Entry screen that routes on the stored "value" preference. "main" or "isplaying" opens
 * MainActivity. "seance1etapeN" resets that step's flag to "noplaying" and opens its step screen.
 * Any other value, including none, plays the welcome audio and stores "isplaying". When the
 * welcome audio completes, or the skip button is tapped, "value" becomes "main" and MainActivity
 * opens. A ringing call stops the welcome audio, and back asks for confirmation before leaving.
 */
package com.peldera.internetsociety;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class Splashscreen extends AppCompatActivity {

    private MediaPlayer mediaBienvenu;
    private boolean audioIsPlaying = false;
    private PhoneStateListener phoneStateListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);

        // If the activity is brought to the front of an existing task, don't create another instance of the app :
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        // Created on every path that gets this far, even one that routes elsewhere; onDestroy
        // releases it.
        mediaBienvenu = MediaPlayer.create(this, R.raw.accueil);
        mediaBienvenu.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

                SharedPreferences.Editor editor = getSharedPreferences("myKey", MODE_PRIVATE).edit();
                // Stored before MainActivity opens, so the next launch and the step screens go
                // straight to the main screen.
                editor.putString("value", "main");
                editor.apply();

                audioIsPlaying = true;
                Intent intent = new Intent(Splashscreen.this, MainActivity.class);
                startActivity(intent);
            }
        });

        String val = (getSharedPreferences("myKey", MODE_PRIVATE).getString("value", ""));
        if (val.equalsIgnoreCase("main")){
            startActivity(new Intent(Splashscreen.this, MainActivity.class));
        }

        //Entant que deja lu
        else if (val.equalsIgnoreCase("isplaying")){
            startActivity(new Intent(Splashscreen.this, MainActivity.class));
        }

        else if (val.equalsIgnoreCase("seance1etape1")){
            SharedPreferences.Editor editor = getSharedPreferences("myKey", MODE_PRIVATE).edit();
            // "noplaying" makes the step screen wait for a play tap instead of starting its audio
            // automatically.
            editor.putString("values1e1", "noplaying");
            editor.apply();
            startActivity(new Intent(Splashscreen.this, MainActivitys1e1.class));
        }

        else if (val.equalsIgnoreCase("seance1etape2")){
            SharedPreferences.Editor editor = getSharedPreferences("myKey", MODE_PRIVATE).edit();
            editor.putString("values1e2", "noplaying");
            editor.apply();
            startActivity(new Intent(Splashscreen.this, MainActivitys1e2.class));
        }

        else if (val.equalsIgnoreCase("seance1etape3")){
            SharedPreferences.Editor editor = getSharedPreferences("myKey", MODE_PRIVATE).edit();
            editor.putString("values1e3", "noplaying");
            editor.apply();
            startActivity(new Intent(Splashscreen.this, MainActivitys1e3.class));
        }

        else if (val.equalsIgnoreCase("seance1etape4")){
            SharedPreferences.Editor editor = getSharedPreferences("myKey", MODE_PRIVATE).edit();
            editor.putString("values1e4", "noplaying");
            editor.apply();
            startActivity(new Intent(Splashscreen.this, MainActivitys1e4.class));
        }

        else{
            // A freshly created player is not playing, so the else branch runs;
            // stopCurrentPlayAudio does nothing there because it only acts on a playing player.
            if (mediaBienvenu.isPlaying()) {
                mediaBienvenu.stop();
            }
            else {
                stopCurrentPlayAudio();
                mediaBienvenu.start();
                audioIsPlaying = true;
            }

            SharedPreferences.Editor editor = getSharedPreferences("myKey", MODE_PRIVATE).edit();
            editor.putString("value", "isplaying");
            editor.apply();
        }

        //------------------------------------------------------------

        phoneStateListener = new PhoneStateListener() {

            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                if (state == TelephonyManager.CALL_STATE_RINGING) {

                    // The player is released and set to null, so the welcome audio does not resume
                    // after the call.
                    stopCurrentPlayAudio();
                }

                super.onCallStateChanged(state, incomingNumber);
            }
        };

        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if(mgr != null) {
            mgr.listen(phoneStateListener,PhoneStateListener.LISTEN_CALL_STATE);
        }

        Button ignore = findViewById(R.id.btn_passe);
        // INVISIBLE keeps the button's space in the layout while hiding it.
        ignore.setVisibility(View.INVISIBLE);

        ignore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                SharedPreferences.Editor editor = getSharedPreferences("myKey", MODE_PRIVATE).edit();
                editor.putString("value", "main");
                editor.apply();

                // Stops and releases the audio only if it is still playing; otherwise onDestroy
                // releases it.
                stopCurrentPlayAudio();
                Intent intent = new Intent(Splashscreen.this, MainActivity.class);
                startActivity(intent);
            }
        });
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Consumed: otherwise the key's release finishes this screen behind the dialog.
                selectComfirm();
                // Consumed: otherwise the key's release finishes this screen behind the dialog.
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * "Oui" sends the task to the background and finishes this screen; "Non" only closes the
     * dialog.
     */
    public void selectComfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Quitter l'application!");
        builder.setMessage("Voulez-vous vraiment quitter?");
        builder.setIcon(R.drawable.exiticon);
        builder.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                moveTaskToBack(false);
                Splashscreen.this.finish();// finish activity
            }
        });
        builder.setNegativeButton("Non", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    @Override
    protected void onDestroy() {

        // Null when stopCurrentPlayAudio already released the player or when onCreate finished
        // early.
        if (mediaBienvenu != null) {
            if (mediaBienvenu.isPlaying())
                mediaBienvenu.stop();

            mediaBienvenu.release();
            mediaBienvenu = null;
        }
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mgr != null && phoneStateListener != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        super.onDestroy();
    }

    /**
     * Acts only while the audio plays: it stops, releases and sets the player to null, so later
     * calls and onDestroy skip it. A finished or never-started player is left for onDestroy.
     */
    private void stopCurrentPlayAudio()
    {

        if (mediaBienvenu != null && mediaBienvenu.isPlaying())
        {
            mediaBienvenu.stop();
            mediaBienvenu.release();
            mediaBienvenu = null;
        }
    }
}
