package imagemed.taskd;

import imagemed.imsession.IMEnvBase;
import imagemed.util.Helper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** A task script of the task daemon: cases.NAME, run by IMScriptContext. */
public abstract class IMScript
{
	/**
	 * Fills prpArgs from argv. Returning false makes startTask refuse the task.
	 */
	protected abstract boolean parseArguments(String[] argv, Properties prpArgs);

	/**
	 * The return value is the task's result, and non-zero means failure. runTasks always passes
	 * retry 0.
	 */
	protected abstract int runCommand(Properties prpArgs, int retry, IMScriptContext taskContext);

	protected abstract List<String> getResources(Properties args);

	protected abstract String getDisplayName(Properties args);

	protected String toPrintString(Properties args)
	{
		return getDisplayName(args);
	}

	protected String getProperty(String property, Properties args)
	{
		return null;
	}

	protected void cleanup(Properties args)
	{
	}

	/**
	 * null means the task never counts as a duplicate.
	 */
	public TaskDuplicate getDuplicateID(Properties args)
	{
		return null;
	}

	/** The task daemon's database connection; null when it cannot be opened. */
	protected Connection getTaskdSession()
	{
		try {
			return IMEnvBase.getConnection();
		} catch (SQLException e) {
			Helper.defaultCatch(e);
			return null;
		}
	}

	/** SCRIPT [OPTIONS] [';' SCRIPT [OPTIONS]]...: queues each task, runs the queue and exits with its result. */
	public static void main(String[] args)
	{
		IMScriptContext context = new IMScriptContext();
		ArrayList<String> words = new ArrayList<String>();
		// i runs one past the end so the last group is queued just like a group ended by ';'. For
		// example, "A -x ; B" queues A with [-x], then B with [].
		for (int i = 0; i <= args.length; i++) {
			if (i < args.length && !";".equals(args[i])) {
				words.add(args[i]);
			} else if (words.isEmpty() || !context.startTask(words.get(0), words.subList(1, words.size()).toArray(new String[0]))) {
				System.err.println("usage: java -jar backend.jar SCRIPT [OPTIONS] [';' SCRIPT [OPTIONS]]...");
				System.exit(2);
			} else {
				words.clear();
			}
		}
		// Tasks queued while others run also run before the exit.
		System.exit(context.runTasks());
	}
}
