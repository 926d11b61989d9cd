package imagemed.taskd;

/** Tasks with the same id are duplicates: a new one is not queued while more than `allowed` of them wait. */
public class TaskDuplicate
{
	final String id;
	/**
	 * allowed 0 keeps at most one waiting task per id.
	 */
	final int allowed;

	public TaskDuplicate(String id, int allowed)
	{
		this.id = id;
		this.allowed = allowed;
	}
}
