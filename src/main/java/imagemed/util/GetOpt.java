package imagemed.util;

/**
 * Reads options getopt(3) style: a letter followed by ':' in the option string takes the next word.
 * getNextOption returns "?" for an unknown letter or a missing argument, null where the options end.
 */
public class GetOpt
{
	private String[] argv;
	private String optString;
	private int index = 0;
	private int errors = 0;
	private String argument;

	public GetOpt(String[] argv, String optString)
	{
		this.argv = argv;
		this.optString = optString;
	}

	public String getNextOption()
	{
		argument = null;
		// Options end at the first word that is not an option, or at a lone "-".
		if (index == argv.length || !argv[index].startsWith("-") || argv[index].length() < 2) {
			return null;
		}
		String opt = argv[index++].substring(1);
		// Only single letters are options, so "-ab" and "-:" count as unknown.
		int pos = opt.length() == 1 && !":".equals(opt) ? optString.indexOf(opt) : -1;
		if (pos >= 0 && optString.startsWith(":", pos + 1)) {
			// A letter that takes an argument but is the last word gets "?". For example,
			// optString "s:r" with argv ["-s"].
			if (index == argv.length) {
				pos = -1;
			} else {
				argument = argv[index++];
			}
		}
		if (pos < 0) {
			// getError counts these, so callers can refuse the options when it is non-zero.
			errors++;
			return "?";
		}
		return opt;
	}

	public String getArgument()
	{
		return argument;
	}

	public int getError()
	{
		return errors;
	}
}
