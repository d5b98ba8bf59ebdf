/*
 * Step 1 of séance 1: the shared step screen with number 1 and its audio.
 */
package com.peldera.internetsociety;

public class MainActivitys1e1 extends MainActivitys1e4 {

    public MainActivitys1e1() {
        super(1, R.raw.seance1etape1);
    }
}
