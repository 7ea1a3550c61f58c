/*
 * Drives RepeatingTask on Robolectric's main looper, whose clock moves only when the test idles
 * it, so each assertion counts runs at an exact virtual time. The tests pin down four rules: the
 * first run comes one interval after start, repeated starts share one chain, stop halts the chain,
 * and stop also works from inside the task's own run.
 */
package com.mivorio.dev102374.app327326;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RepeatingTaskTest {
    @Test
    public void runsEveryIntervalOnceStartedUntilStopped() {
        final AtomicInteger runs = new AtomicInteger();
        RepeatingTask task = new RepeatingTask(new Runnable() {
            @Override
            public void run() {
                runs.incrementAndGet();
            }
        });
        task.start();
        // A second start while running must not add a second chain: by 1500 ms two chains would
        // give 6 runs, not 3.
        task.start();
        ShadowLooper.idleMainLooper(499, TimeUnit.MILLISECONDS);
        assertEquals(0, runs.get());
        // 499 + 1001 = 1500 ms have now elapsed, covering the runs due at 500, 1000 and 1500 ms.
        ShadowLooper.idleMainLooper(1001, TimeUnit.MILLISECONDS);
        assertEquals(3, runs.get());
        task.stop();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(3, runs.get());
    }

    @Test
    public void stopFromItsOwnRunEndsTheCycleAndALaterStartRunsOneChain() {
        final AtomicInteger runs = new AtomicInteger();
        final RepeatingTask[] task = new RepeatingTask[1];
        task[0] = new RepeatingTask(new Runnable() {
            @Override
            public void run() {
                // Run 1 comes at 500 ms and run 2 at 1000 ms, which stops the task. After the
                // restart, run 3 comes 500 ms later and run 4, which stops again, comes 500 ms
                // after that.
                if (runs.incrementAndGet() % 2 == 0) {
                    task[0].stop();
                }
            }
        });
        task[0].start();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(2, runs.get());
        task[0].start();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(3, runs.get());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(4, runs.get());
    }
}
