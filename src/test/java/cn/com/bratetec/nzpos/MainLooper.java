/*
 * Lets a test wait for work done off the main thread by alternating real sleeps with advances of
 * the main looper's clock.
 */
package cn.com.bratetec.nzpos;

import android.os.Looper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The host's main looper, run in real time while the app's background work goes on. */
public final class MainLooper {

    /** Runs the main looper until done holds, failing after 20 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            // Checked before each pass, so the 20000 ms limit is real time; a condition that
            // already holds returns without idling.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // The 20 ms sleep gives other threads time, while idleFor moves the paused looper 50
            // ms and runs whatever became due.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
    }
}
