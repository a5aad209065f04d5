/*
 * Collects logs for a channel from a source address into a file, recording the parameters and the
 * elapsed milliseconds through Config.logHandler.
 */
package rs.scenario;

import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import app.Config;
import rs.command.Command;
import rs.command.CommandContext;

/**
 * Start collecting log
 */
public class LogCommand implements Command {

	private static final String[] names = { "log" };

	public String[] getAliases() {
		return names;
	}

	public String getUsage() {
		return "log <ch> <source host> <source port> <file>\n";
	}

	public boolean execute(CommandContext context) throws Exception {
		PrintStream out = context.getOut();
		out.println("logging ...");
		runLog(context.getArgs());
		return false;
	}

	private void runLog(String[] args) {
		try {
			// Settings are loaded from config.xml on every run.
			rs.util.ConfigFile.load("config.xml").applySettings();

			// With "-help" as the first argument, nothing is collected and nothing is printed.
			if (!args[0].equals("-help")) {
				String channel = args[0];
				InetSocketAddress source =
					new InetSocketAddress(
						InetAddress.getByName(args[1]),
						Integer.parseInt(args[2]));

				String fileName = args[3];

				Config.logHandler.info("collect information");
				Config.logHandler.info("channel ID:" + channel);
				Config.logHandler.info("souce address:" + source);
				Config.logHandler.info("output file name:" + fileName);

				long start = System.currentTimeMillis();

				rs.log.collector.Collector collector =
					new rs.log.collector.Collector(channel, source, fileName);

				// Runs on the calling thread, which blocks until collection finishes.
				collector.run();

				long time = System.currentTimeMillis() - start;
				Config.logHandler.info("calculation time is " + time + " msec");
			}
		} catch (Exception e) {
            // Any failure, including too few arguments or a non-numeric port, lands here and is
            // not rethrown; the arguments are then logged.
            e.printStackTrace();
            for(int i = 0; i < args.length; i++)
                Config.logHandler.info("arguments:"+ args[i]);
            e.printStackTrace();
		}
	}

}
