/*
 * Checks BlinkTimer on Robolectric's paused main looper: a Runnable counts ticks, start is called
 * twice, and 2 s of looper time must give 4 ticks; after stop, another 2 s adds none.
 */
package com.gardelio.kendang.dangdutkoplo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The paused-time blink: ticks on the UI thread until stopped, one chain however often started. */
@RunWith(RobolectricTestRunner.class)
public class BlinkTimerTest {
    @Test
    public void ticksUntilStoppedAndRestartsWithoutDoubling() {
        final AtomicInteger ticks = new AtomicInteger();
        BlinkTimer timer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                ticks.incrementAndGet();
            }
        });

        timer.start();
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Four ticks in 2000 ms; a second chain started by the repeated start would have added its
        // own ticks.
        assertEquals(4, ticks.get());

        timer.stop();
        // No tick runs after stop, even as looper time moves on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(4, ticks.get());
    }
}
