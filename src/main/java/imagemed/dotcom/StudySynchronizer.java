package imagemed.dotcom;

import imagemed.taskd.IMScriptContext;
import imagemed.util.Helper;

import java.sql.SQLException;

public class StudySynchronizer
{
	/** Queues a Forward of the study to each host that keeps getting its updates (forward_update). */
	public static void startTask(IMScriptContext context, String study, boolean unused1, boolean unused2) throws SQLException
	{
		// Uses IMEnvBase's connection. A study with no forward_update rows queues nothing.
		for (Object[] row : Helper.executeSQL(null, "SELECT host_id FROM forward_update WHERE study_uid = ?", study)) {
			context.startTask("Forward", "-s", study, "-H", (String) row[0]);
		}
	}
}
