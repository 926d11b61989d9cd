/*
 * Read-only result of Helper.runCommandEx: the exit code (-1 when the process could not start),
 * the standard output and the standard error.
 */
package imagemed.util;

public class RunCommandResult
{
	private int exitCode;
	private String output;
	private String error;

	public RunCommandResult(int exitCode, String output, String error)
	{
		this.exitCode = exitCode;
		this.output = output;
		this.error = error;
	}

	public int getExitCode()
	{
		return exitCode;
	}

	public String getOutput()
	{
		return output;
	}

	public String getError()
	{
		return error;
	}
}
