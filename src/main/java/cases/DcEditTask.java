/*
 * Runs a queued task that applies a StudyCoercer, built from the -f file name, to the study given
 * by -s. parseArguments stores the two options as properties. runCommand returns 0 when coerce
 * reports true and 1 when it reports false or throws. getResources reserves CPU, disk, database
 * and network.
 */
package cases;

import imagemed.dcprocessing.StudyCoercer;
import imagemed.imsession.IMEnvBase;
import imagemed.taskd.IMScript;
import imagemed.taskd.IMScriptContext;
import imagemed.util.GetOpt;
import imagemed.util.Helper;
import imagemed.util.Syslog;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * 
 * arguments:
 * fileName: the filename of the instances to be transformed
 * study : studyInstanceUID whose instances should be transformed
 */
public class DcEditTask extends IMScript {
	
	@Override
	protected boolean parseArguments(String[] argv, Properties prpArgs) {
		if (argv == null) return false;

		boolean bReturn = true;
		GetOpt go;
		try {
		    // Both options take a value; any other option letter or a GetOpt error makes the
		    // result false.
		    go = new GetOpt(argv, "s:f:");
		    String opt = null;
		    while (null != (opt = go.getNextOption())) {
                if ("s".equals (opt)) {
                    prpArgs.setProperty("study", go.getArgument());
                } else if ("f".equals(opt)){
                	prpArgs.setProperty("fileName", go.getArgument());
                } else {
		            bReturn = false;
		        }
		    }
		    if( 0 != go.getError()){
		        bReturn = false;
		    }
		}catch( Throwable th){
			Helper.defaultCatch(th);
			bReturn = false;
		}
		return bReturn;
	}
	@Override
	protected int runCommand(Properties prpArgs, int retry,
			IMScriptContext taskContext) {
        Syslog s = new Syslog("edit",0,IMEnvBase.getEnv("LOG_FACILITY"));
		String study = prpArgs.getProperty("study");
		String fileName = prpArgs.getProperty("fileName");
		StudyCoercer coercer = new StudyCoercer(fileName);
		try {
			// A false result returns 1 without a log line; only the exception path logs at level
			// 3.
			if (coercer.coerce(getTaskdSession(), study)) {
				s.syslog(6, "Edit task processing finished for "+study+" / "+fileName);
			} else {
				return 1;
			}
		} catch (Exception e) {
			s.syslog(3, "Edit task failed for "+study+" / "+fileName);
			return 1;
		}
		
		return 0;
	}
	@Override
	protected List<String> getResources(Properties args) {
		ArrayList<String> resources = new ArrayList<String>();
		resources.add("System.CPU");
		resources.add("System.DISK");
		resources.add("System.DB");
        resources.add("System.NET");
		return resources;
	}
	@Override
	protected String getDisplayName(Properties args) {
		return "Edits the study";
	}
}
