/*
 * Runs scenario files one after another. Each file is read by a CommandSession on its own thread,
 * which dispatches lines to the listed commands with this object as their node. Meanwhile the main
 * thread waits until an end command calls resume(), then starts the next file. Named connections
 * live in a shared map, and scheduled commands run on one Timer, at times measured from startTime
 * plus a one-second offset.
 */
package rs.scenario;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.Config;
import rs.command.HelpCommand;
import rs.command.CommandSession;

/**
 * main for senario
 *
 */
public class ScenarioMain{
    private static final long timeUnit = 1000;

    private CommandSession reader;

    private static Class[] commandClasses = {
        SendCommand.class,
        ConnectCommand.class,
        ScheduleCommand.class,
        StartCommand.class,
        WaitCommand.class,
        TestCommand.class,
        EndCommand.class,
        LogCommand.class,        
        HelpCommand.class,
        ExitCommand.class
    };
    private Map sessions;
    
    private Timer timer;
    private long startTime;
    /**
     * Every scheduled time gets this extra 1000 ms, so "schedule 120000 ..." fires 121000 ms after
     * startTime.
     */
    private long scheduleOffset = timeUnit;
    private boolean resumed = false;
    
    
    
    
    /**
     * 
     * Colstructor.
     */
    protected ScenarioMain(){
        sessions = new HashMap();
        timer = new Timer();
        startTime = (new Date()).getTime();
    }
    
    private void processFiles(String[] args){
        for (int i = 0; i < args.length; i++) {
            try {       
                // A file that cannot be opened is reported and skipped without waiting.
                readFile(args[i]);
                synchronized(this){
                    try {
                        // an end that comes before this wait is not lost
                        while (!resumed)
                            wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Cleared so the next file waits for its own end command; a file without one
                    // leaves this loop waiting.
                    resumed = false;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
    }
    
    
    protected void resume(){
        synchronized(this){
            resumed = true;
            notify();
        }
    }
    
    private void readFile(String filename) throws IOException{
        System.out.println("start reading " + filename + " ...");
        File file = new File(filename);
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
        System.out.println("start time " + (new Date()).getTime());
        // Replaced for each file; scheduled tasks call getReader() when they fire, so they
        // dispatch through whichever session is current at that time.
        this.reader = new CommandSession(reader, System.out, commandClasses, this, false);
        new Thread(this.reader).start();
    }
    
    
    /**
     * Keeps the first connection for a name and refuses a later one under the same name.
     */
    protected synchronized boolean registerConnection(String name, NodeConnection connection){
        if(sessions.containsKey(name)){
            return false;    
        }else{
            sessions.put(name, connection);                
            return true;    
        }
    }
        
    protected void scheduleAt(TimerTask task, long time){
        System.out.println("schedule for " + new Date(time+startTime+scheduleOffset));
        timer.schedule(task, new Date(time + startTime+scheduleOffset));    
    }
    
    protected void scheduleRepeating(TimerTask task, long start, long period){
        timer.schedule(task,
                new Date(start + startTime+scheduleOffset),
                period);    
    }
    
    /**
     * Called by the start command; only schedules made afterwards use the new time, while tasks
     * already on the timer keep their dates.
     */
    protected void resetStartTime(){
        startTime = (new Date()).getTime();
        System.out.println("START TIME:" + new Date());
    }
    
    protected synchronized NodeConnection getConnection(String name){
        return (NodeConnection)sessions.get(name);
    }
    
    protected CommandSession getReader(){
        return reader;    
    }
    
    public static void main(String[] args){
        Config.speedTest = true;
        new ScenarioMain().processFiles(args);
    }
}
