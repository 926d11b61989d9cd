package imagemed.util;

import imagemed.imsession.IMEnvBase;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;

public class Helper
{
	private static Syslog m_logger = new Syslog("backend", 0, IMEnvBase.getEnv("LOG_FACILITY"));
	/**
	 * Starts at 0, so the first getCounter call returns 1.
	 */
	private static AtomicLong m_counter = new AtomicLong();

	public static void DEBUG(String message)
	{
		m_logger.syslog(7, message);
	}

	public static void INFOLOG(String message)
	{
		m_logger.syslog(6, message);
	}

	public static void ERRORLOG(String message)
	{
		m_logger.syslog(3, message);
	}

	public static void defaultCatch(Throwable th)
	{
		ERRORLOG(throwable2String(th));
	}

	public static String throwable2String(Throwable th)
	{
		StringWriter writer = new StringWriter();
		th.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	public static String toString(String[] words)
	{
		return String.join(" ", words);
	}

	/** A number new at each call. */
	public static long getCounter()
	{
		return m_counter.incrementAndGet();
	}

	/** True for digital mammography, angiography and multi-frame ultrasound files (by the SOP class abbreviation they begin with). */
	public static boolean needsLotsOfMemory(String fileName)
	{
		// matches needs the whole name to fit: "DM.1" gives true and "MR.1" gives false.
		return fileName.matches("(DM|XA|USm).*");
	}

	/** Runs the command (env null: this process's) and returns its exit code, stdout and stderr; -1 when it cannot start. */
	public static RunCommandResult runCommandEx(String[] command, String[] env)
	{
		try {
			Process process = Runtime.getRuntime().exec(command, env);
			// stderr is drained on its own thread while stdout is read here. Reading the streams
			// one after the other can block once the unread pipe fills.
			FutureTask<byte[]> error = new FutureTask<byte[]>(process.getErrorStream()::readAllBytes);
			new Thread(error).start();
			String output = new String(process.getInputStream().readAllBytes());
			return new RunCommandResult(process.waitFor(), output, new String(error.get()));
		} catch (Exception e) {
			// Also covers an interrupt or a failed read. The output is then empty and the error is
			// the exception's message.
			return new RunCommandResult(-1, "", e.getMessage());
		}
	}

	/**
	 * Executes an SQL statement with parameters on con (null: IMEnvBase.getConnection())
	 * and returns the rows of a query, each an array of its columns; none for an update.
	 */
	public static List<Object[]> executeSQL(Connection con, String sql, Object... params) throws SQLException
	{
		List<Object[]> rows = new ArrayList<Object[]>();
		// Closing the statement also closes its ResultSet. A null con uses the shared connection,
		// which stays open.
		try (PreparedStatement statement = (con == null ? IMEnvBase.getConnection() : con).prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				// JDBC parameters are counted from 1.
				statement.setObject(i + 1, params[i]);
			}
			// execute returns false for an update, which leaves the list empty.
			if (statement.execute()) {
				ResultSet rs = statement.getResultSet();
				while (rs.next()) {
					Object[] row = new Object[rs.getMetaData().getColumnCount()];
					for (int i = 0; i < row.length; i++) {
						row[i] = rs.getObject(i + 1);
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}
}
