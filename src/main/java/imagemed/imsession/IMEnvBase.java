package imagemed.imsession;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class IMEnvBase
{
	private static Connection m_connection;

	/**
	 * null when the variable is not set.
	 */
	public static String getEnv(String name)
	{
		return System.getenv(name);
	}

	/** The one connection to DB_URL, opened on first use and shared. */
	public static synchronized Connection getConnection() throws SQLException
	{
		if (m_connection == null) {
			// Synchronized so that concurrent first calls open a single connection. It is shared,
			// so callers must not close it.
			m_connection = DriverManager.getConnection(getEnv("DB_URL"));
		}
		return m_connection;
	}
}
