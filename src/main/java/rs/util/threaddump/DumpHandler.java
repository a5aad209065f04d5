/*
 * Callback receiving a snapshot of every live thread with its stack.
 */
package rs.util.threaddump;

import java.lang.management.ThreadInfo;

public interface DumpHandler {

    void onDump(ThreadInfo[] infos);
}
