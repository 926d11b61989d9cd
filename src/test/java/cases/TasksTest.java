/*
 * JUnit tests that queue scripts on IMScriptContext, as the task daemon does, against DICOM files
 * that img2dcm makes in a fresh study folder. The helpers create files, run one task, and read
 * back one database value. The assertions check exit codes, study and object rows, file contents
 * and what a storescp peer receives.
 */
package cases;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import imagemed.repohandler.Repository;
import imagemed.repohandler.RepositoryHandler;
import imagemed.taskd.IMScriptContext;
import imagemed.util.Helper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** The tasks run through the task queue, each test on a new study of DICOM files made by img2dcm. */
class TasksTest
{
	/**
	 * nanoTime gives each test instance its own study UID, so rows and folders from different
	 * tests do not mix.
	 */
	private String study = "1.2." + System.nanoTime();

	private File dicom(String name) throws Exception
	{
		File folder = new File(RepositoryHandler.getLocation(Repository.DICOM, study));
		folder.mkdirs();
		// The bitmap goes beside the study folder, not inside it, so a reindex never tries to
		// register it.
		File bmp = new File(folder.getParentFile(), study + ".bmp");
		ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "bmp", bmp);
		File file = new File(folder, name);
		assertEquals(0, Helper.runCommandEx(new String[] {"img2dcm", "-i", "BMP", bmp.getPath(), file.getPath()}, null).getExitCode());
		return file;
	}

	private static int run(String script, String... argv)
	{
		IMScriptContext context = new IMScriptContext();
		assertTrue(context.startTask(script, argv));
		return context.runTasks();
	}

	private static String query(String sql, Object... params) throws Exception
	{
		return String.valueOf(Helper.executeSQL(null, sql, params).get(0)[0]);
	}

	@Test
	void wrongOptionsStopTheScript()
	{
		IMScriptContext context = new IMScriptContext();
		// An unknown option and an -s without its value both make startTask return false without
		// queuing anything, so the empty queue then yields 0.
		assertFalse(context.startTask("DcregUpdateStudy", "-x"));
		assertFalse(context.startTask("DcregUpdateStudy", "-s"));
		assertEquals(0, context.runTasks());
	}

	@Test
	void duplicateUpdatesRunOnceWithReindex() throws Exception
	{
		dicom("MR.1");
		IMScriptContext context = new IMScriptContext();
		// Two updates are queued for one study; the test expects the second to merge into the
		// first, with the -r reindex still taking effect.
		context.startTask("DcregUpdateStudy", "-s", study, "-d");
		context.startTask("DcregUpdateStudy", "-s", study, "-r");
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Syslog prints to stderr, so swapping System.err captures the log; the finally block
		// restores it.
		System.setErr(new PrintStream(log));
		try {
			assertEquals(0, context.runTasks());
		} finally {
			System.setErr(err);
		}
		assertEquals(2, log.toString().split("Updating study table").length);
		assertEquals("1", query("SELECT num_objects FROM study WHERE study_uid = ?", study));
	}

	@Test
	void updateStudyRegistersTheFolder() throws Exception
	{
		long size = dicom("MR.1").length() + dicom("CT.1").length();
		assertEquals(0, run("DcregUpdateStudy", "-s", study, "-r"));
		assertEquals("2 " + size, query("SELECT num_objects || ' ' || study_size FROM study WHERE study_uid = ?", study));
		Helper.executeSQL(null, "DELETE FROM object WHERE study_uid = ? AND file_name = 'CT.1'", study);
		// Without -r only the remaining object rows are counted, so the deleted CT.1 row is not
		// restored.
		assertEquals(0, run("DcregUpdateStudy", "-s", study, "-d"));
		assertEquals("1", query("SELECT num_objects FROM study WHERE study_uid = ?", study));
		Files.writeString(new File(RepositoryHandler.getLocation(Repository.DICOM, study), "notes.txt").toPath(), "no DICOM");
		// notes.txt has no DICM at byte 128, so registering it fails and the run is expected to
		// exit with 1.
		assertEquals(1, run("DcregUpdateStudy", "-s", study, "-r"));
	}

	@Test
	void compressKeepsTheTimeAndRegistersAgain() throws Exception
	{
		File file = dicom("CT.1");
		assertEquals(0, run("DcregUpdateStudy", "-s", study, "-r"));
		FileTime time = FileTime.fromMillis(1000000000000L);
		Files.setLastModifiedTime(file.toPath(), time);
		byte[] original = Files.readAllBytes(file.toPath());
		// Zip compression is expected to fail with 1 and leave the file's bytes unchanged.
		assertEquals(1, run("DcCompressDataTask", "-s", study, "-f", "CT.1", "-t", "zip", "-o", "lossless", "-g", "0"));
		assertArrayEquals(original, Files.readAllBytes(file.toPath()));
		assertEquals(0, run("DcCompressDataTask", "-s", study, "-f", "CT.1", "-t", "jpegls", "-o", "lossless", "-g", "0"));
		assertTrue(file.length() < original.length);
		// The fixed modification time set above must survive compression, and both size columns
		// must show the new, smaller length.
		assertEquals(time, Files.getLastModifiedTime(file.toPath()));
		assertEquals(file.length() + " " + file.length(),
				query("SELECT file_size || ' ' || study_size FROM object JOIN study USING (study_uid) WHERE study.study_uid = ?", study));
	}

	@Test
	void editWritesThePatientName() throws Exception
	{
		File file = dicom("MR.1");
		assertEquals(0, run("DcregUpdateStudy", "-s", study, "-r"));
		Helper.executeSQL(null, "UPDATE study SET patient_name = 'DOE^JANE' WHERE study_uid = ?", study);
		assertEquals(0, run("DcEditTask", "-s", study, "-f", "MR.1"));
		assertTrue(new String(Files.readAllBytes(file.toPath())).contains("DOE^JANE"));
		assertEquals(1, run("DcEditTask", "-s", "9.9.9", "-f", "MR.1"));
	}

	@Test
	void forwardSendsToTheDevice() throws Exception
	{
		dicom("MR.1");
		dicom("CT.1");
		assertEquals(0, run("DcregUpdateStudy", "-s", study, "-r"));
		File peer = Files.createTempDirectory("peer").toFile();
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Process storescp = new ProcessBuilder("storescp", "+xa", "-od", peer.getPath(), String.valueOf(port)).start();
		try {
			// Polls up to 50 times, 100 ms apart (about five seconds), until storescp accepts
			// connections.
			for (int i = 0; i < 50; i++) {
				try (Socket socket = new Socket("localhost", port)) {
					break;
				} catch (Exception e) {
					Thread.sleep(100);
				}
			}
			Helper.executeSQL(null, "INSERT INTO host VALUES ('PEER', 'STORESCP', 'localhost', ?)", port);
			// The Forward run is expected to delete this reference row, which the count of 0 below
			// checks.
			Helper.executeSQL(null, "INSERT INTO reference VALUES ('STUDYDB', ?, 'forward_PEER')", study);
			// Rule MR* sends only MR.1, and -k records the host so that later updates are sent to
			// it.
			assertEquals(0, run("Forward", "-s", study, "-H", "PEER", "-r", "MR*", "-k"));
			assertEquals(1, peer.list().length);
			assertEquals("0", query("SELECT COUNT(*) FROM reference WHERE ref_key = ?", study));
			// After this plain update the peer is expected to get the study again without a rule,
			// so it ends up holding two files.
			assertEquals(0, run("DcregUpdateStudy", "-s", study));
			assertEquals(2, peer.list().length);
			// An unknown host id makes Forward fail with 1.
			assertEquals(1, run("Forward", "-s", study, "-H", "NOPE"));
		} finally {
			storescp.destroy();
		}
	}
}
