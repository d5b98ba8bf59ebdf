package com.peldera.internetsociety;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    // One button per step of séance 1, in the order of the step screens.
    private static final int[] boutons = {R.id.etape1, R.id.etape2, R.id.etape3, R.id.etape4};
    private static final Class<?>[] etapes = {MainActivitys1e1.class, MainActivitys1e2.class,
            MainActivitys1e3.class, MainActivitys1e4.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        for (int i = 0; i < boutons.length; i++) {
            final int n = i + 1;
            findViewById(boutons[i]).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The step's name lets the splash screen reopen it on the next launch, and
                    // "isplaying" makes the step screen start its audio.
                    SharedPreferences.Editor editor = getSharedPreferences("myKey", MODE_PRIVATE).edit();
                    editor.putString("value", "seance1etape" + n);
                    editor.putString("values1e" + n, "isplaying");
                    editor.apply();
                    startActivity(new Intent(MainActivity.this, etapes[n - 1]));
                }
            });
        }
    }
}
