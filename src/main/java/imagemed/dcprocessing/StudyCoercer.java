package imagemed.dcprocessing;

import imagemed.repohandler.Repository;
import imagemed.repohandler.RepositoryHandler;
import imagemed.util.Helper;
import imagemed.util.RunCommandResult;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** Writes a study's patient name and id from its database row into its DICOM files. */
public class StudyCoercer
{
	/**
	 * Kept in SELECT column order: TAGS[0] takes patient_name and TAGS[1] takes patient_id.
	 */
	private static final String[] TAGS = {"(0010,0010)", "(0010,0020)"};
	private String fileName;

	/** fileName: the file to coerce; null: every file of the study. */
	public StudyCoercer(String fileName)
	{
		this.fileName = fileName;
	}

	/** session null: IMEnvBase.getConnection(). False when the study has no row or dcmodify fails. */
	public boolean coerce(Connection session, String study) throws SQLException
	{
		List<Object[]> rows = Helper.executeSQL(session, "SELECT patient_name, patient_id FROM study WHERE study_uid = ?", study);
		if (rows.isEmpty()) {
			Helper.ERRORLOG("No study " + study);
			return false;
		}
		ArrayList<String> command = new ArrayList<String>();
		command.add("dcmodify");
		// -nb stops dcmodify from leaving backup copies beside the study's files.
		command.add("-nb");
		for (int i = 0; i < TAGS.length; i++) {
			// A null column adds no -i, so that tag stays as it is in the files.
			if (rows.get(0)[i] != null) {
				command.add("-i");
				command.add(TAGS[i] + "=" + rows.get(0)[i]);
			}
		}
		File folder = new File(RepositoryHandler.getLocation(Repository.DICOM, study));
		if (fileName != null) {
			command.add(new File(folder, fileName).getPath());
		} else {
			// Dot files are left out, just as RegisterDicomFile.updateStudy leaves them out.
			for (File file : folder.listFiles()) {
				if (!file.getName().startsWith(".")) {
					command.add(file.getPath());
				}
			}
		}
		// All files go to one dcmodify call, so a single failing file makes the whole study return
		// false.
		RunCommandResult res = Helper.runCommandEx(command.toArray(new String[command.size()]), null);
		if (res.getExitCode() != 0) {
			Helper.ERRORLOG("Coercing study " + study + " failed: " + res.getError());
			return false;
		}
		return true;
	}
}
