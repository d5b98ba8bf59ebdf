/*
 * Step 2 of séance 1: the shared step screen with number 2 and its audio.
 */
package com.peldera.internetsociety;

public class MainActivitys1e2 extends MainActivitys1e4 {

    public MainActivitys1e2() {
        super(2, R.raw.seance1etape2);
    }
}
