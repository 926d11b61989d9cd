package imagemed.taskd;

import imagemed.util.Helper;

import java.util.ArrayList;
import java.util.Properties;

/** The task queue: runs its tasks in order, and the tasks they queue after them. */
public class IMScriptContext
{
	private static class Task
	{
		IMScript script;
		String[] argv;
		Properties args = new Properties();
	}

	private ArrayList<Task> queue = new ArrayList<Task>();

	/** Creates cases.SCRIPT, parses its options and queues it; false for an unknown script or wrong options. */
	public boolean startTask(String script, String... argv)
	{
		Task task = new Task();
		try {
			// cases.NAME must be an IMScript with a no-argument constructor; anything else counts
			// as unknown.
			task.script = (IMScript) Class.forName("cases." + script).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			Helper.ERRORLOG("Unknown script " + script);
			return false;
		}
		task.argv = argv;
		if (!task.script.parseArguments(argv, task.args)) {
			Helper.ERRORLOG("Wrong options for " + script + ": " + Helper.toString(argv));
			return false;
		}
		TaskDuplicate duplicate = task.script.getDuplicateID(task.args);
		Task last = null;
		int count = 0;
		// count is the number of waiting tasks with the same id, and last is the latest of them.
		for (Task waiting : queue) {
			TaskDuplicate other = waiting.script.getDuplicateID(waiting.args);
			if (duplicate != null && other != null && duplicate.id.equals(other.id)) {
				last = waiting;
				count++;
			}
		}
		// With allowed n, up to n+1 tasks of one id can wait. With allowed 1 and two waiting, the
		// new task is merged or dropped.
		if (duplicate == null || count <= duplicate.allowed) {
			queue.add(task);
		} else if (task.script instanceof Collapsible) {
			last.argv = ((Collapsible) task.script).getCollapsedArguments(last.argv, argv);
			// args are rebuilt from the merged argv so that argv and args stay in step.
			last.args = new Properties();
			last.script.parseArguments(last.argv, last.args);
		}
		return true;
	}

	/** Runs the queue until it is empty; returns 0 or the first non-zero result. */
	public int runTasks()
	{
		int result = 0;
		while (!queue.isEmpty()) {
			// The task is removed before it runs, so a task that queues its own id is queued anew
			// rather than merged into itself.
			Task task = queue.remove(0);
			Helper.INFOLOG(task.script.toPrintString(task.args) + " " + task.script.getResources(task.args));
			int taskResult = task.script.runCommand(task.args, 0, this);
			task.script.cleanup(task.args);
			// Later results never replace the first failure, and every task still runs.
			if (result == 0) {
				result = taskResult;
			}
		}
		return result;
	}
}
