package imagemed.taskd;

/** A script whose duplicate tasks are merged into the one that waits: it picks the arguments that stay. */
public interface Collapsible
{
	/**
	 * argRemains is the waiting task's argv and argDies is the newcomer's. The result becomes the
	 * waiting task's argv.
	 */
	String[] getCollapsedArguments(String[] argRemains, String[] argDies);
}
