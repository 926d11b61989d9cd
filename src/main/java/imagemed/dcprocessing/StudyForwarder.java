/*
 * Builds one dcmsend command per study from the target's host row and the study's object rows,
 * then runs it with Helper.runCommandEx. forwardStudy does this for one study and, when asked,
 * records the study and host in forward_update so StudySynchronizer can queue the study again
 * after later updates. forwardStudies calls forwardStudy for each study in a list and passes no
 * file rules. All database access goes through Helper.executeSQL on the given connection.
 */
package imagemed.dcprocessing;

import com.erad.pacs.modules.gwt.exception.usermanager.SessionException;

import imagemed.repohandler.Repository;
import imagemed.repohandler.RepositoryHandler;
import imagemed.taskd.IMScriptContext;
import imagemed.util.Helper;
import imagemed.util.RunCommandResult;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/** Sends studies to a DICOM device of the host table with dcmsend (a null connection: IMEnvBase's). */
public class StudyForwarder
{
	/**
	 * Sends the study's registered objects, or with rules those whose file name matches one of them as a glob;
	 * with keepSendingUpdates the host gets the study again after each update. False when it fails.
	 */
	public static boolean forwardStudy(Connection session, IMScriptContext context, String study, String hostid, String user,
			boolean keepSendingUpdates, Vector<String> rules, boolean unused) throws InvalidKeyException, SessionException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException, UnrecoverableEntryException, SignatureException, IOException
	{
		try {
			List<Object[]> hosts = Helper.executeSQL(session, "SELECT ae_title, host_name, port FROM host WHERE host_id = ?", hostid);
			if (hosts.isEmpty()) {
				Helper.ERRORLOG("Unknown host " + hostid);
				return false;
			}
			ArrayList<String> command = new ArrayList<String>();
			command.add("dcmsend");
			command.add("-aec");
			// The row's columns follow -aec in order, e.g. dcmsend -aec STORESCP localhost 11112
			// followed by the file paths.
			for (Object value : hosts.get(0)) {
				command.add(String.valueOf(value));
			}
			String folder = RepositoryHandler.getLocation(Repository.DICOM, study);
			for (Object[] row : Helper.executeSQL(session, "SELECT file_name FROM object WHERE study_uid = ?", study)) {
				// With no rules every row is sent; because send starts true, the loop below stops
				// before it calls rules.size() on null.
				boolean send = rules == null;
				for (int i = 0; !send && i < rules.size(); i++) {
					// The rule is matched against the whole file name, so rule MR* keeps MR.1 and
					// drops CT.1.
					send = FileSystems.getDefault().getPathMatcher("glob:" + rules.get(i)).matches(Paths.get((String) row[0]));
				}
				if (send) {
					command.add(folder + File.separator + row[0]);
				}
			}
			RunCommandResult res = Helper.runCommandEx(command.toArray(new String[command.size()]), null);
			if (res.getExitCode() != 0) {
				Helper.ERRORLOG("Forwarding " + study + " to " + hostid + " failed: " + res.getError());
				return false;
			}
			// The host is recorded only after a successful send; StudySynchronizer queues one
			// Forward for each forward_update row of the study.
			if (keepSendingUpdates) {
				Helper.executeSQL(session, "MERGE INTO forward_update VALUES (?, ?)", study, hostid);
			}
			return true;
		} catch (SQLException e) {
			Helper.defaultCatch(e);
			return false;
		}
	}

	/** forwardStudy for each study; true when all succeed. */
	public static boolean forwardStudies(Connection session, IMScriptContext context, Vector<String> studies, String hostid, String user,
			boolean keepSendingUpdates, boolean unused1, boolean unused2)
	{
		boolean result = true;
		for (String study : studies) {
			try {
				// &= keeps the loop going after a failure, so every study is still tried; a thrown
				// exception also counts as a failure.
				result &= forwardStudy(session, context, study, hostid, user, keepSendingUpdates, null, false);
			} catch (Exception e) {
				Helper.defaultCatch(e);
				result = false;
			}
		}
		return result;
	}
}
