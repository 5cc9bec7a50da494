package com.RenneBex.vespec;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Plays the phone's part for SystemClock.sleep: on a phone it blocks the calling thread, while
 * Robolectric's clock only moves its fake time on. The app paces its frame dispatch (50 ms), its
 * graph's render loop (33 ms) and its stops (1-2 s) with it; without a real sleep those loops spin.
 * The fake clock still moves on by the same amount.
 */
@Implements(SystemClock.class)
public class ShadowSleepingClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowPausedSystemClock.sleep(millis);
    }
}
