/*
 * Changes global settings in Config from prefixed arguments. Three keys name algorithm classes by
 * fully qualified name, and rsStream sets Config.choiceStrongNeighbor. Each argument is handled on
 * its own, so one bad entry does not stop the rest.
 */
package rs.command;

import java.io.PrintStream;

import app.Config;
import rs.algorithm.BufferScheduler;
import rs.algorithm.MessageDiffuser;
import rs.algorithm.NeighborConditioner;

public class SetCommand implements Command
{
	private static final String[] setAliases = {"set"};

	public String[] getAliases()
	{
		return setAliases;
	}

	public String getUsage()
	{
		return "set [diffuser:<class>] [scheduler:<class>] [conditioner:<class>] [neighborNum:<number>] [rsStream:[true | false]]";
	}

	@Override
	public boolean execute(CommandContext context) throws Exception
	{
		PrintStream out = context.getOut();
		String[] args = context.getArgs();
		if(args != null)
		{
			// Classes are resolved through the system class loader, so they must be on the
			// application class path.
			ClassLoader loader = ClassLoader.getSystemClassLoader();
			for(int i = 0; i < args.length; i++)
			{
				if(args[i].startsWith("diffuser:"))
				{
					// The substring offset equals the prefix length: "diffuser:" is 9 characters,
					// which leaves just the class name.
					String name = args[i].substring(9);
					try
					{
						Class c = loader.loadClass(name);
						// A loaded class is stored only if it implements or extends the matching
						// algorithm type; otherwise Config keeps its previous value. Success is
						// printed for scheduler and conditioner but not for diffuser.
						if(MessageDiffuser.class.isAssignableFrom(c))
						{
							Config.messageDiffuserClass = c;
						}
						else
						{
							out.println("couldnt set algorithm.");
						}
					}
					catch(ClassNotFoundException e)
					{
						out.println("couldnt set algorithm.");
					}
				}
				else if(args[i].startsWith("scheduler:"))
				{
					String name = args[i].substring(10);
					try
					{
						Class c = loader.loadClass(name);
						if(BufferScheduler.class.isAssignableFrom(c))
						{
							Config.bufferSchedulerClass = c;
							out.println("set ALGORITHM:" + c);
						}
						else
						{
							out.println("couldnt set algorithm.");
						}
					}
					catch(ClassNotFoundException e)
					{
						out.println("couldnt set algorithm.");
					}
				}
				else if(args[i].startsWith("conditioner:"))
				{
					String name = args[i].substring(12);
					try
					{
						Class c = loader.loadClass(name);
						if(NeighborConditioner.class.isAssignableFrom(c))
						{
							Config.neighborConditionerClass = c;
							out.println("set ALGORITHM:" + c);
						}
						else
						{
							out.println("couldnt set algorithm.");
						}
					}
					catch(ClassNotFoundException e)
					{
						out.println("couldnt set algorithm.");
					}
				}
				else if(args[i].startsWith("rsStream:" + "true"))
				{
					Config.choiceStrongNeighbor = true;
					out.println("set strong neighbor algorithm");
				}
				else if(args[i].startsWith("rsStream:" + "false"))
				{
					Config.choiceStrongNeighbor = false;
					out.println("set off strong neighbor algorithm");
				}
				else
				{
					out.println("unknown argument:" + args[i]);
				}
			}
		}
		else
		{
			out.println("argument is null");
		}
		return false;
	}
}
