package rs.scenario;

public class Counter{
    private int value;
    private int steps = 0;
    private int events = 0;
    
    public Counter(){
        value = 0;
    }
    
    /**
     * @param value The value to set.
     */
    public void setValue(int value) {
        this.value = value;
    }

    /**
     * @return Returns the value.
     */
    public int getValue() {
        return value;
    }

    /**
     * @param steps The steps to set.
     */
    public void setSteps(int steps) {
        this.steps = steps;
    }

    /**
     * @return Returns the steps.
     */
    public int getSteps() {
        return steps;
    }
    
    public void incrementSteps(){
        steps++;
    }

    /**
     * @param events The events to set.
     */
    public void setEvents(int events) {
        this.events = events;
    }

    /**
     * @return Returns the events.
     */
    public int getEvents() {
        return events;
    }
    public void incrementEvents(){
        events++;
    }

    

}
