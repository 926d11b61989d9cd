/*
 * Runs a queued task that forwards one or more studies to a DICOM peer through StudyForwarder.
 * parseArguments stores the space-separated study list, host id, log time, user, rules and update
 * flag. runCommand sends several studies in one forwardStudies call, or a single study with
 * optional rules through forwardStudy, and returns 0 on success and 1 otherwise. cleanup releases,
 * for each listed study, the STUDYDB reference named "forward_" plus the host id. getProperty and
 * toPrintString expose the studies and peer for display.
 */
package cases;

import com.erad.pacs.modules.gwt.exception.usermanager.SessionException;

import imagemed.dcprocessing.StudyForwarder;
import imagemed.imsession.IMEnvBase;
import imagemed.taskd.IMScript;
import imagemed.taskd.IMScriptContext;
import imagemed.util.GetOpt;
import imagemed.util.Helper;
import imagemed.util.ReferenceCounter;
import imagemed.util.Syslog;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class Forward extends IMScript {
    static Syslog operLogger = new Syslog("Forward",0,IMEnvBase.getEnv("LOG_OPER_FACILITY"));

	@Override
	protected boolean parseArguments(String[] argv, Properties prpArgs) {
		if( argv == null){
			return false;
		}
	    boolean bReturn = true;
	    GetOpt go;
		try {
		// -k is a bare flag; the other five options take a value.
		go = new GetOpt(argv, "H:t:u:s:r:k");
		String opt = null;
			while( null != (opt = go.getNextOption())) {
			    if("s".equals(opt)){
			        prpArgs.setProperty("studies", go.getArgument());
			    }else if("H".equals(opt)){
			          prpArgs.setProperty("hostid", go.getArgument());
			    }else if("t".equals(opt)){
			          prpArgs.setProperty("logTime", go.getArgument());
			    }else if("r".equals(opt)){
			          // -r may repeat; values are joined with spaces, e.g. "-r A -r B" gives "A
			          // B", which runCommand splits again.
			          String curRules = prpArgs.getProperty("rules");
			          if(curRules == null){
			        	  prpArgs.setProperty("rules", go.getArgument());
			          } else {
			        	  prpArgs.setProperty("rules", curRules + " " + go.getArgument());
			          }
			    }else if("u".equals(opt)) {
			    	prpArgs.setProperty("user", go.getArgument());
			    }else if("k".equals(opt)) {
			    	prpArgs.setProperty("sendUpdates", "true");
			    } else {
			        bReturn = false;
			    }
			}
		    if( 0 != go.getError()){
		        bReturn = false;
		    }
		}catch( Throwable th ){
			// Any exception during option parsing makes the result false without logging.
			bReturn = false;
		}
		return bReturn;
	}
	@Override
	protected int runCommand(Properties prpArgs, int retry,
			IMScriptContext context) {
		String studies = prpArgs.getProperty("studies");
		String hostid = prpArgs.getProperty("hostid");
		String user = prpArgs.getProperty("user");
		String rules = prpArgs.getProperty("rules");
		// keep sending updates of the forwarded studies after the forwarding is finished
		boolean keepSendingUpdates = "true".equals(prpArgs.getProperty("sendUpdates"));
		
		Helper.DEBUG("Forward task, rules:"+rules);
		Vector<String> vStudies = new Vector<String>();
		// Studies are split on whitespace, so "1.2 1.3" gives two entries and takes the
		// multi-study path.
		StringTokenizer st = new StringTokenizer(studies);
		while(st.hasMoreTokens())
			vStudies.add(st.nextToken());
		boolean bResult = false;
		// The multi-study path passes a null session and does not use the rules.
		if(vStudies.size() > 1)
			bResult = StudyForwarder.forwardStudies(null, context, vStudies, hostid, user, keepSendingUpdates, false, false);
		else {
			// vRules stays null when no -r was given; toPrintString labels that case a full
			// forward.
			Vector<String> vRules = null;
			if(rules != null){
				vRules = new Vector<String>();
				StringTokenizer stRules = new StringTokenizer(rules);
				while(stRules.hasMoreTokens()){
					vRules.add(stRules.nextToken());
				}
			}
			try {
				// A single token means the raw studies string is that one study id.
				bResult = StudyForwarder.forwardStudy(getTaskdSession(), context, studies, hostid, user, keepSendingUpdates, vRules, false);
			} catch (InvalidKeyException | SessionException | KeyStoreException | NoSuchAlgorithmException | CertificateException
					| UnrecoverableEntryException | SignatureException | IOException e) {
				// Exceptions are logged and leave bResult false, so the task returns 1.
				Helper.defaultCatch(e);
			}
		}
		return bResult?0:1;
	}
	
	@Override
	protected void cleanup(Properties args) {
		String studies = args.getProperty("studies");
		String hostid = args.getProperty("hostid");
		StringTokenizer st = new StringTokenizer(studies);
		while(st.hasMoreTokens()) {
			String study = st.nextToken();
			// Runs once per whitespace-separated study, using the same host-specific reference
			// name each time.
			ReferenceCounter.removeReference("STUDYDB", study, "forward_"+hostid);
		}
	}

	@Override
	protected String getDisplayName(Properties args) {
		return "Forwards study to DICOM device";
	}
	@Override
	protected String getProperty(String property, Properties args) {
		// The two property keys return the study list and host id with fallback text; any other
		// key goes to the superclass.
		if ("1PST".equals(property)) {
			return args.getProperty("studies", "Unknown study");
		} else if ("1PPE".equals(property)) {
			return args.getProperty("hostid", "Unknown peer");
		}
		return super.getProperty(property, args);
	}
	@Override
	protected List<String> getResources(Properties args) {
		ArrayList<String> resources = new ArrayList<String>();
		resources.add("System.CPU");
		resources.add("System.DISK");
		return resources;
	}
	@Override
	protected String toPrintString(Properties args) {
		String studies = args.getProperty("studies");
		String hostid = args.getProperty("hostid");
		String rules = args.getProperty("rules");
		// Rules present means only part of the study is sent, shown as "Partial forward".
		String strFwd = (rules == null)?"Forward":"Partial forward";
		return strFwd +" "+studies + " to "+hostid; 
	}
}
