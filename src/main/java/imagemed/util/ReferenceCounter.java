package imagemed.util;

import java.sql.SQLException;

public class ReferenceCounter
{
	/** Deletes the reference row (type, key, reference) that the queuing side wrote. */
	public static void removeReference(String type, String key, String reference)
	{
		try {
			// SQL errors are logged, not thrown, so the caller carries on.
			Helper.executeSQL(null, "DELETE FROM reference WHERE ref_type = ? AND ref_key = ? AND ref_name = ?", type, key, reference);
		} catch (SQLException e) {
			Helper.defaultCatch(e);
		}
	}
}
