package imagemed.dicom;

import imagemed.repohandler.Repository;
import imagemed.repohandler.RepositoryHandler;
import imagemed.taskd.IMScriptContext;
import imagemed.util.Helper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.SQLException;

/** Registers a study's DICOM files in the object table and keeps its study row up to date (a null connection: IMEnvBase's). */
public class RegisterDicomFile
{
	/** Sets the study's num_objects and study_size from its object rows, inserting its row when there is none. */
	public static void updateStudyOnObjectTable(Connection con, String study) throws SQLException
	{
		// MERGE ... KEY keeps one row per study. SUM over no rows is null, so COALESCE turns it
		// into 0, and COUNT(*) is then 0. For example, files of 1000 and 2000 bytes give
		// num_objects 2 and study_size 3000.
		Helper.executeSQL(con, "MERGE INTO study (study_uid, num_objects, study_size) KEY (study_uid) "
				+ "SELECT ?, COUNT(*), COALESCE(SUM(file_size), 0) FROM object WHERE study_uid = ?", study, study);
	}

	/** With reindex, registers anew each file of the study's folder; then updates the study's row and tells the notifier. */
	public static void updateStudy(DcregNotifier notifier, String study, boolean reindex, boolean notify, Connection con, String userId)
			throws SQLException, RegisterException
	{
		if (reindex) {
			File[] files = new File(RepositoryHandler.getLocation(Repository.DICOM, study)).listFiles();
			// listFiles gives null for a missing or unreadable folder. The throw comes before any
			// object row is deleted.
			if (files == null) {
				throw new RegisterException("No folder for study " + study);
			}
			// Deleting first drops rows for files that have left the folder. A non-DICOM file
			// throws midway, which keeps the rows written so far and leaves the study row as it
			// was.
			Helper.executeSQL(con, "DELETE FROM object WHERE study_uid = ?", study);
			for (File file : files) {
				if (!file.getName().startsWith(".")) {
					register(con, study, file);
				}
			}
		}
		// Also runs without reindex, so the counts follow object rows that were deleted elsewhere.
		updateStudyOnObjectTable(con, study);
		if (notify && notifier != null) {
			notifier.studyUpdated();
		}
	}

	/** Registers one file of the study; with updateStudy, queues DcregUpdateStudy for the study. origin, notify and mode are not used here. */
	public static void startDcreg(Connection session, IMScriptContext context, String study, String fileName, String userId,
			boolean updateStudy, String origin, boolean notify, String mode) throws SQLException, RegisterException
	{
		register(session, study, new File(RepositoryHandler.getLocation(Repository.DICOM, study), fileName));
		if (updateStudy) {
			// The update runs later as its own queued task, not inside this call.
			context.startTask("DcregUpdateStudy", "-s", study);
		}
	}

	/** The integrity check ("DICM" at byte 128), then the file's object row written anew. */
	private static void register(Connection con, String study, File file) throws SQLException, RegisterException
	{
		byte[] magic = new byte[4];
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			// A DICOM file has a 128-byte preamble followed by the 4-byte prefix. A file shorter
			// than 132 bytes makes readFully throw, which ends in RegisterException.
			in.seek(128);
			in.readFully(magic);
		} catch (IOException e) {
			throw new RegisterException("Cannot read " + file + ": " + e);
		}
		if (!"DICM".equals(new String(magic))) {
			throw new RegisterException(file + " is not a DICOM file");
		}
		// The size recorded is the file's length at this moment.
		Helper.executeSQL(con, "MERGE INTO object VALUES (?, ?, ?)", study, file.getName(), file.length());
	}
}
