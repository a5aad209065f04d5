/*
 * Runs one daemon thread that sleeps for a jittered interval and then compares the wall clock with
 * the time it expected to wake, reporting a gap of at least the tolerance in either direction to a
 * listener. The synchronized static start and stop share the task and thread pair. resetIfDead
 * clears that pair once the thread has exited, so a later start can create a fresh one. When no
 * listener is given, the task prints the gap and both times to standard output.
 */
package rs.util.clock;

import java.util.Date;
import java.util.Random;

public class ClockJumpDetector {

    public static final long INTERVAL_MS = 20000L;

    /**
     * Each sleep is INTERVAL_MS scaled by a factor between 0.7 and 1.3, so it falls between 14000
     * and 26000 ms.
     */
    public static final double JITTER_FACTOR = 0.3;

    /**
     * Oversleeping or waking early by less than this counts as normal scheduling noise.
     */
    public static final long TOLERANCE_MS = 5000L;

    private static ClockJumpTask detector = null;

    private static Thread detectorThread = null;

    public static void startDefault() {
        start(null);
    }

    /**
     * Does nothing while a live detector exists, and a new listener passed then is ignored; call
     * stop first to replace it.
     */
    public static synchronized void start(ClockJumpListener listener) {
        resetIfDead();

        if (detector == null) {
            detector = new ClockJumpTask(listener);
            detectorThread = new Thread(detector);
            detectorThread.setName("ClockJumpDetector");
            detectorThread.setDaemon(true);
            detectorThread.start();
        }
    }

    /**
     * The flag is cleared before the interrupt so the task sees it as soon as the sleep ends,
     * rather than after up to 26 seconds.
     */
    public static synchronized void stop() {
        resetIfDead();

        if (detector != null) {
            detector.stop();
            detectorThread.interrupt();

            detector = null;
            detectorThread = null;
        }
    }

    /**
     * Runs at the start of both start and stop, so a thread that ended by itself does not block a
     * new start.
     */
    private static void resetIfDead() {
        if (detectorThread != null && !detectorThread.isAlive()) {
            detector = null;
            detectorThread = null;
        }
    }


    //
    // Internals
    //

    private static class ClockJumpTask implements Runnable {

        private Random random = new Random();

        private final ClockJumpListener listener;

        /**
         * Cleared by stop from the caller's thread and read by the task before each cycle and
         * again after each sleep.
         */
        private boolean running;

        public ClockJumpTask(ClockJumpListener listener) {
            this.running = true;

            // The default listener reports the gap in seconds; for example, a gap of 6500 ms
            // prints as 6.5.
            if (listener == null) {
                listener = new ClockJumpListener() {
                    @Override
                    public void onJump(long actualTime, long expectedTime) {
                        StringBuilder msg = new StringBuilder();
                        msg.append("Clock jump (or overload) detected: ")
                        .append((actualTime - expectedTime) / 1000d)
                        .append(" sec.")
                        .append(" expected time: ").append(new Date(expectedTime))
                        .append(", actual time: ").append(new Date(actualTime))
                        .append(".");

                        System.out.println(msg);
                    }
                };
            }

            this.listener = listener;
        }

        public void stop() {
            this.running = false;
        }

        @Override
        public void run() {
            long expectedTime = -1;
            long actualTime = 0;

            try {
                while (this.running) {
                    // take jitter into account.
                    long sleep = (long) (INTERVAL_MS * (1.0 + JITTER_FACTOR * (this.random
                            .nextDouble() * 2 - 1)));

                    // The expected wake time is taken right before sleeping, so any gap measures
                    // only this one sleep.
                    expectedTime = System.currentTimeMillis() + sleep;
                    Thread.sleep(sleep);
                    actualTime = System.currentTimeMillis();

                    // A stop that arrives during the sleep ends the loop without reporting a gap
                    // for that cycle.
                    if (!this.running) {
                        break;
                    }

                    // Both signs are tested. If expected is 100000 and actual is 106000, the 6000
                    // ms gap is reported. If actual is 94000, the clock ran behind the expected
                    // time and is reported too.
                    if ((actualTime - expectedTime) >= TOLERANCE_MS
                            || (expectedTime - actualTime) >= TOLERANCE_MS) {
                        listener.onJump(actualTime, expectedTime);
                    }
                }
            }
            catch (InterruptedException e) {
                // ignore
            }

            // Reached on a normal stop or an interrupt; either way the task is marked as not
            // running.
            this.running = false;
        }

    }

}
