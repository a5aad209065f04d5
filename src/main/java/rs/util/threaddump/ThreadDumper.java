/*
 * Takes a snapshot of every live JVM thread with its stack at a fixed interval chosen by the
 * caller, and hands each snapshot to a handler. The work runs on one daemon thread, managed
 * through the same synchronized static start, stop and resetIfDead pattern as the other detectors.
 * Unlike those, this one has no jitter and sleeps before its first snapshot, so the first dump
 * comes one full interval after start. Exceptions thrown by the handler are swallowed so that
 * dumping continues. The default handler prints each thread and its stack frames.
 */
package rs.util.threaddump;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Random;

public class ThreadDumper {

    // maximum stack depth fetched per thread
    public static final int MAX_STACK_DEPTH = 500;

    private static DumpTask dumper;

    private static Thread dumperThread;

    /**
     * Uses the default handler, which prints to standard output.
     */
    public static void start(long intervalMillis) {
        start(null, intervalMillis);
    }

    /**
     * While a dumper is alive, both arguments are ignored; to change the interval, call stop and
     * then start.
     */
    public static synchronized void start(DumpHandler handler, long intervalMillis) {
        resetIfDead();

        if (dumper == null) {
            dumper = new DumpTask(handler, intervalMillis);
            dumperThread = new Thread(dumper);
            dumperThread.setName("ThreadDumper");
            dumperThread.setDaemon(true);

            dumperThread.start();
        }
    }

    public static synchronized void stop() {
        resetIfDead();

        if (dumper != null) {
            // Clearing the flag and interrupting ends the current sleep, so the thread exits
            // without taking another dump.
            dumper.stop();
            dumperThread.interrupt();

            dumper = null;
            dumperThread = null;
        }
    }

    private static void resetIfDead() {
        if (dumperThread != null && !dumperThread.isAlive()) {
            dumper = null;
            dumperThread = null;
        }
    }


    //
    // Internals
    //

    private static class DumpTask implements Runnable {

        private Random random = new Random();

        private final DumpHandler handler;

        /**
         * Passed straight to Thread.sleep: zero makes the thread dump continuously, and a negative
         * value throws IllegalArgumentException, which ends the thread.
         */
        private final long intervalMillis;

        private boolean running;

        public DumpTask(DumpHandler handler, long intervalMillis) {
            this.running = true;
            this.intervalMillis = intervalMillis;

            if (handler == null) {
                handler = new DumpHandler() {
                    @Override
                    public void onDump(ThreadInfo[] infos) {
                        System.out.println("Threads:");

                        for (ThreadInfo info : infos) {
                            System.out.println(info);

                            for (StackTraceElement element : info.getStackTrace()) {
                                System.out.println("\t" + element);
                            }

                            System.out.println();
                        }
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
            ThreadMXBean bean = ManagementFactory.getThreadMXBean();

            // enable thread contention monitoring if possible.
            try {
                // With contention monitoring on, each ThreadInfo carries blocked and waited times.
                // A JVM that does not support it throws here, and dumping goes on without those
                // times. The setting applies to the whole JVM and is not switched back on stop.
                bean.setThreadContentionMonitoringEnabled(true);
            }
            catch (Exception e) {
                // ignore.
            }

            long[] ids = null;

            try {
                while (this.running) {
                    Thread.sleep(this.intervalMillis);

                    // The thread list is read again each cycle, so threads started later are
                    // included.
                    ids = bean.getAllThreadIds();

                    if (ids != null && ids.length > 0) {
                        // Fetches up to MAX_STACK_DEPTH frames per thread.
                        ThreadInfo[] infos = bean.getThreadInfo(ids, MAX_STACK_DEPTH);

                        if (handler != null) {
                            // Any Throwable from the handler is dropped, so one failing dump does
                            // not end the thread.
                            try {
                                handler.onDump(infos);
                            }
                            catch (Throwable t) {
                                // ignore.
                            }
                        }
                    }
                }
            }
            catch (InterruptedException e) {
                // ignore
            }

            this.running = false;
        }

    }

}
