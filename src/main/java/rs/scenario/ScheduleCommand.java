/*
 * Turns a schedule line into a delay, or a start and a period, plus the command line to run, and
 * hands a timer task to ScenarioMain. When the task fires, it rebuilds the command text and
 * dispatches it on a new thread through the scenario's current command session.
 */
package rs.scenario;

import java.io.PrintStream;
import java.util.TimerTask;

import rs.command.Command;
import rs.command.CommandContext;

/**
 * schedule command
 *
 */
public class ScheduleCommand implements Command{
    private static final String[] names = {
            "schedule"};

    /**
     * Reassigned on every execute call and shared by all uses of this command object.
     */
    private PrintStream out;
	private ScenarioMain main;

	
    public String[] getAliases() {
        return names;
    }
    public String getUsage() {
        return "schedule <time> <command>\n"
        	+"schedule <time>,<time> <command>\n";
    }
    public boolean execute(CommandContext context) throws Exception{
        out = context.getOut();
        main = (ScenarioMain)context.getNode();

        String[] args = context.getArgs();
        if (args == null ||args.length < 2) {
            out.println("Illegal Arguments!!");
            return false;
        }
        
        // For example, "120000 send emu3 churn 5 900" gives time 120000 and the command "send emu3
        // churn 5 900", while "1000,500 test" starts at 1000 and repeats every 500 ms. A
        // non-numeric time throws NumberFormatException out of execute.
        String timeArg = args[0];
        //time field might be two times (start time and period);
        int commaIndex = timeArg.indexOf(",");
        
        //normal schedule
        if(commaIndex == -1){
            int time = Integer.parseInt(timeArg);
            String[] commandLine = new String[args.length-1];
            for(int i=0; i<commandLine.length; i++){
                commandLine[i] = args[i+1];   
            }
            main.scheduleAt(new ScheduledTask(main, commandLine), time);
        }else{
            //repeating
            int start = Integer.parseInt(timeArg.substring(0, commaIndex));
            int period = Integer.parseInt(timeArg.substring(commaIndex+1, timeArg.length()));
            
            String[] commandLine = new String[args.length-1];
            for(int i=0; i<commandLine.length; i++){
                commandLine[i] = args[i+1];   
            }
            main.scheduleRepeating(
                    new ScheduledTask(main, commandLine),
                    start,
                    period);
        }
        return false;        
    }
    

    private class ScheduledTask extends TimerTask{
        private ScenarioMain main;
        private String[] args;
        ScheduledTask(ScenarioMain main, String[] args){
            this.main = main;
            this.args = args;
        }
        
        public void run(){
            // A fresh thread for each firing keeps slow commands, such as a send waiting for
            // "Ready." or a wait, from holding up the single Timer thread and every task queued
            // behind it.
            new Thread(new CommandRunner(main, args)).start();
        }

        private class CommandRunner implements Runnable{
            private ScenarioMain main;
            private String[] args;
            CommandRunner(ScenarioMain main, String[] args){
                this.main = main;
                this.args = args;
            }
            public void run(){
            	String commandLine = "";
                // Rebuilds one space-separated line, ending in a trailing space, for dispatch.
                for(String com : args)
                	commandLine +=com+" ";
                main.getReader().dispatch(commandLine);
            }
        }
    }

    
}
