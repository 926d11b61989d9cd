/*
 * Runs a queued task that rebuilds a study's database entry from its object table data.
 * parseArguments maps -s, -r and -d to properties. runCommand then either only refreshes the entry
 * from the object table (-d) or runs a full update, optionally reindexing and notifying MCS when
 * TabBean.hasLicense(16384) is true, and afterwards starts study synchronization. As a Collapsible
 * task it gives every update of one study the same duplicate id, and getCollapsedArguments picks
 * which argument set survives when two queued entries merge.
 */
package cases;

import imagemed.dicom.DcregNotifier;
import imagemed.dicom.McsNotifier;
import imagemed.dicom.RegisterDicomFile;
import imagemed.dicom.RegisterException;
import imagemed.dotcom.StudySynchronizer;
import imagemed.exception.IMException;
import imagemed.http.tabs.TabBean;
import imagemed.imsession.IMEnvBase;
import imagemed.taskd.Collapsible;
import imagemed.taskd.IMScript;
import imagemed.taskd.IMScriptContext;
import imagemed.taskd.TaskDuplicate;
import imagemed.util.GetOpt;
import imagemed.util.Helper;
import imagemed.util.Syslog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Parameters:
 * 1. -s studyInstanceUID
 * 2. (optional) -r reindex the study while updating it
 * 3. (optional) -d only update the study entry from the object table (used after a delete)
 * 4. (default) update the study db entry based on object table data and synchronize the study
 */
public class DcregUpdateStudy extends IMScript implements Collapsible
{
	/**
	 * Shared static logger, used here for the missing-study message.
	 */
	private static Syslog m_genLogger = new Syslog("dcregupdatestudy",0,IMEnvBase.getEnv("LOG_FACILITY"));

	/*
	 * One duplicate id per study, so that queued updates of the same study are merged
	 */
	@Override
	public TaskDuplicate getDuplicateID(Properties args) {
		String study = args.getProperty("study");
		return new TaskDuplicate("dcregupdatestudy_"+study,0);
	}

	@Override
	protected boolean parseArguments(String[] argv, Properties prpArgs) {
		if( argv == null){
			return false;
		}
	    boolean bReturn = true;
	    GetOpt go;

	    try {
            // -s takes a value; -r and -d are bare flags stored as "true".
            go = new GetOpt(argv, "s:rd");
            String opt = null;
            while (null != (opt = go.getNextOption())) {
                if ("s".equals(opt)) {
                    prpArgs.setProperty("study", go.getArgument());
                } 
                else if ("r".equals(opt)) {
                    prpArgs.setProperty("reindex", "true");
                } 
                else if ("d".equals(opt)) {
                    prpArgs.setProperty("delete", "true");
                } 
                else {
                    bReturn = false;
                }
            }
            if(0 != go.getError()){
                bReturn = false;
            }

	    } catch( Throwable th ){
	    	// Any exception during option parsing makes the result false without logging.
	    	bReturn = false;
	    }
	    return bReturn;
	}

	@Override
	protected int runCommand(Properties prpArgs, int retry, IMScriptContext context)
	{
		int returnCode = 0;
        Helper.DEBUG("DcregUpdateStudy started");
        String parStudy = prpArgs.getProperty("study");
        boolean isReindex = "true".equals(prpArgs.getProperty("reindex", "false"));                
        // -r takes precedence: with both flags, isDelete is false and the full update with
        // reindexing runs.
        boolean isDelete = !isReindex && "true".equals(prpArgs.getProperty("delete", "false"));

		// -3 sets a missing study apart from the 1 returned for update failures.
		if (parStudy == null)
		{
		    m_genLogger.syslog(3, "Missing arguments: ["+parStudy+"]");
			return -3;
		}

        try
		{
            if(isDelete) {
                // The delete path returns 0 directly, skipping notification, synchronization and
                // the closing log line; if it throws, the catches below still yield 1.
                RegisterDicomFile.updateStudyOnObjectTable(null, parStudy);
                Helper.INFOLOG("post delete DcregUpdateStudy finished for study "+parStudy);
                return 0;
            } else {
                // Stays null without the license and is passed as null to updateStudy.
                DcregNotifier notifier = null;
                if (TabBean.hasLicense(16384))
                {
                	// notify MCS about the study update
                    notifier = new McsNotifier(context, parStudy);
                }
                RegisterDicomFile.updateStudy(notifier, parStudy, isReindex, true, null, null);
    			// Synchronization starts only after updateStudy returns without throwing.
    			StudySynchronizer.startTask(context, parStudy, false, false);
		    }
		}
		catch (SQLException e)
		{
			// Each of the three checked exception types sets the result to 1 and logs the stack
			// trace; execution then falls through to the closing log line.
			returnCode = 1;
			Helper.ERRORLOG("SQLException:"+Helper.throwable2String(e));
		}
		catch (RegisterException e)
		{
			returnCode = 1;
			Helper.ERRORLOG("RegisterException:"+Helper.throwable2String(e));
		}
		catch (IMException e)
		{
			returnCode = 1;
			Helper.ERRORLOG("IMException:"+Helper.throwable2String(e));
		}
        Helper.INFOLOG("DcregUpdateStudy finished for study:"+parStudy+" result:"+returnCode);
		return returnCode;
	}

	@Override
	protected String getDisplayName(Properties args)
	{
		return "Updates study table entry from object table data for a specific study";
	}

	@Override
	protected String toPrintString(Properties args)
	{
        String study = args.getProperty("study", "UNKNOWN_STUDY");
		return "Updating study table for study" + study;
	}

	@Override
	protected List<String> getResources(Properties args)
	{
		ArrayList<String> resources = new ArrayList<String>();
		resources.add("System.DB");
		return resources;
	}
	/**
	 * Returns argRemains or argDies: the one that has a "-r" argument wins;
	 * otherwise argDies wins if argRemains has "-d", else argRemains.
	 * If one of them is null, the other one is returned.
	 */
	@Override
	public String[] getCollapsedArguments(
			String[] argRemains, 
			String[] argDies) 
	{
		if(argRemains == null){
			return argDies;
		}
		if(argDies == null){
			return argRemains;
		}
		// -r is favored over -d
		boolean delR = false;
		// argRemains is scanned first: a -r returns it at once, otherwise a -d is remembered. E.g.
		// argRemains {"-s","1.2","-d"} with argDies {"-s","1.2"} returns argDies, so the full
		// update replaces the delete-only one.
		for(String arg : argRemains){
			if("-r".equals(arg)){
				Helper.DEBUG("collapsed arguments, result:" + 
						Helper.toString(argRemains));
				return argRemains;
			}
			if("-d".equals(arg)){
				delR = true;
			}
		}
		for(String arg: argDies){
			if("-r".equals(arg)){
				Helper.DEBUG("collapsed arguments, result:" + 
						Helper.toString(argDies));
				return argDies;
			}
		}
		// With -r in neither array, a -d in argRemains yields to argDies; otherwise argRemains is
		// kept whatever argDies holds.
		if(delR){
			Helper.DEBUG("collapsed arguments, result:" + 
					Helper.toString(argDies));
			return argDies;
		}
		Helper.DEBUG("collapsed arguments, result:" + 
				Helper.toString(argRemains));
		return argRemains;
	}

}
