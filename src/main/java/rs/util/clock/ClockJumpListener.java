/*
 * Callback that receives the actual and expected wake times for each detected clock jump.
 */
package rs.util.clock;

public interface ClockJumpListener {

    void onJump(long actualTime, long expectedTime);
}
