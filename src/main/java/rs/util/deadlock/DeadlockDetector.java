/*
 * Polls the JVM thread management bean from one daemon thread for threads deadlocked on object
 * monitors, about every 10 seconds with jitter, and passes their thread info to a handler. Start
 * and stop are synchronized static methods that share the task and thread pair, and resetIfDead
 * clears the pair once the thread has ended. The default handler prints each deadlocked thread
 * with its stack and then halts the JVM with status 1. A custom handler that returns normally is
 * called again on every cycle for as long as the deadlock lasts.
 */
package rs.util.deadlock;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Random;

public class DeadlockDetector {

    public static final long CHECK_INTERVAL_MS = 10000L;

    // maximum stack depth fetched per thread
    public static final int MAX_STACK_DEPTH = 500;

    /**
     * With CHECK_INTERVAL_MS at 10000, each pause falls between 7000 and 13000 ms.
     */
    public static final double JITTER_FACTOR = 0.3;

    private static DeadlockTask detector;

    private static Thread detectorThread;

    public static void startDefault() {
        start(null);
    }

    /**
     * Ignored while a live detector is running, and so is the handler passed with it.
     */
    public static synchronized void start(DeadlockHandler handler) {
        resetIfDead();

        if (detector == null) {
            detector = new DeadlockTask(handler);
            detectorThread = new Thread(detector);
            detectorThread.setName("DeadlockDetector");
            detectorThread.setDaemon(true);

            detectorThread.start();
        }
    }

    public static synchronized void stop() {
        resetIfDead();

        if (detector != null) {
            // The interrupt wakes a sleeping task at once, so it exits without waiting out the
            // rest of its pause.
            detector.stop();
            detectorThread.interrupt();

            detector = null;
            detectorThread = null;
        }
    }

    /**
     * A task thread can end on its own, for example when a handler throws, because only
     * InterruptedException is caught; this lets start run again afterwards.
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

    private static class DeadlockTask implements Runnable {

        private Random random = new Random();

        private final DeadlockHandler handler;

        private boolean running;

        public DeadlockTask(DeadlockHandler handler) {
            this.running = true;

            // Halting skips shutdown hooks and ends the process right after printing, so no later
            // check happens.
            if (handler == null) {
                handler = new DeadlockHandler() {
                    @Override
                    public void onDeadlock(ThreadInfo[] infos) {
                        System.out.println("Deadlock detected:");

                        for (ThreadInfo info : infos) {
                            System.out.println(info);

                            for (StackTraceElement element : info.getStackTrace()) {
                                System.out.println("\t" + element);
                            }

                            System.out.println();
                        }

                        // stop the process.
                        Runtime.getRuntime().halt(1);
                    }
                };
            }

            this.handler = handler;
        }

        public void stop() {
            this.running = false;
        }

        @Override
        public void run() {
            // The bean is fetched once and reused on every cycle.
            ThreadMXBean bean = ManagementFactory.getThreadMXBean();
            long[] ids = null;

            try {
                while (this.running) {
                    // Returns null when no thread is deadlocked, which is why the array is tested
                    // for null as well as for length.
                    ids = bean.findMonitorDeadlockedThreads();

                    if (ids != null && ids.length > 0) {
                        // Fetches up to MAX_STACK_DEPTH frames per deadlocked thread.
                        ThreadInfo[] infos = bean.getThreadInfo(ids, MAX_STACK_DEPTH);

                        if (handler != null) {
                            handler.onDeadlock(infos);
                        }
                    }

                    // take jitter into account.
                    long sleep = (long) (CHECK_INTERVAL_MS * (1.0 + JITTER_FACTOR * (this.random
                            .nextDouble() * 2 - 1)));
                    Thread.sleep(sleep);
                }
            }
            catch (InterruptedException e) {
                // ignore
            }

            // Reached after an interrupt or a stop, but not when a handler throws, since that
            // exception leaves run.
            this.running = false;
        }

    }

}
