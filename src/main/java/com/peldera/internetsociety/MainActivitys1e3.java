/*
 * Step 3 of séance 1: the shared step screen with number 3 and its audio.
 */
package com.peldera.internetsociety;

public class MainActivitys1e3 extends MainActivitys1e4 {

    public MainActivitys1e3() {
        super(3, R.raw.seance1etape3);
    }
}
