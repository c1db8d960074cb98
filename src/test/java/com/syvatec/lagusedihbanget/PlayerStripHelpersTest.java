/*
 * Tests two player-strip helpers: TimeFormat, which turns milliseconds into m:ss text, and
 * BlinkTimer, which runs a Runnable on the main looper every INTERVAL_MS until it is stopped.
 */
package com.syvatec.lagusedihbanget;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlayerStripHelpersTest {

    @Test
    public void timeFormatGivesMinutesAndTwoDigitSeconds() {
        // Negative input shows 0:00, 59999 ms truncates to 0:59, and 4500000 ms gives 75:00, so
        // minutes are never folded into hours.
        assertEquals("0:00", TimeFormat.format(-1));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("75:00", TimeFormat.format(4500000));
    }

    @Test
    public void blinkTimerTicksOnceAnIntervalUntilStopped() {
        final int[] ticks = new int[1];
        BlinkTimer timer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                ticks[0]++;
            }
        });
        timer.start();
        // A second start must not schedule a second chain of ticks, or three intervals would count
        // six.
        timer.start();
        ShadowLooper.idleMainLooper(3 * BlinkTimer.INTERVAL_MS, TimeUnit.MILLISECONDS);
        assertEquals(3, ticks[0]);
        timer.stop();
        ShadowLooper.idleMainLooper(3 * BlinkTimer.INTERVAL_MS, TimeUnit.MILLISECONDS);
        assertEquals(3, ticks[0]);
    }
}
