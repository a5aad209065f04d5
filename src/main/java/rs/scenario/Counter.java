package rs.scenario;

/**
 * Holds a state value and join success and failure tallies. None of these members use locking.
 */
public class Counter{
    private int state;
    private int joinCount = 0;
    private int joinFailedCount = 0;
    
    /**
     * State starts at zero, like both counts.
     */
    public Counter(){
        state = 0;
    }
    
    /**
     * @param state The state to set.
     */
    public void setState(int state) {
        this.state = state;
    }

    /**
     * @return Returns the state.
     */
    public int getState() {
        return state;
    }

    /**
     * @param joinCount The join count to set.
     */
    public void setJoinCount(int joinCount) {
        this.joinCount = joinCount;
    }

    /**
     * @return Returns the join count.
     */
    public int getJoinCount() {
        return joinCount;
    }
    
    public void incrementJoinCount(){
        joinCount++;
    }

    /**
     * @param joinFailedCount The join failure count to set.
     */
    public void setJoinFailedCount(int joinFailedCount) {
        this.joinFailedCount = joinFailedCount;
    }

    /**
     * @return Returns the join failure count.
     */
    public int getJoinFailedCount() {
        return joinFailedCount;
    }
    public void incrementJoinFailedCount(){
        joinFailedCount++;
    }

    

}
