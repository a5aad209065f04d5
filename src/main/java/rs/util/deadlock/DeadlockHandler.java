/*
 * Callback receiving thread info for each group of monitor-deadlocked threads.
 */
package rs.util.deadlock;

import java.lang.management.ThreadInfo;

public interface DeadlockHandler {

    void onDeadlock(ThreadInfo[] infos);
}
