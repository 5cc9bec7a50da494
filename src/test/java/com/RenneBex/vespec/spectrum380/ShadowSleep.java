package com.RenneBex.vespec.spectrum380;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Plays the phone's part for SystemClock.sleep: the thread really sleeps, as on a phone, where
 * Robolectric only moves its clock on (the CX380 client paces its frame loop and waits with it).
 */
@Implements(SystemClock.class)
public class ShadowSleep extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
