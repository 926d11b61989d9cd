package imagemed.dicom;

import imagemed.imsession.IMEnvBase;
import imagemed.taskd.IMScriptContext;
import imagemed.util.Syslog;

/**
 * Stand-in for the notice to the MCS, a separate server that this back end does not hold:
 * the notice goes to the log.
 */
public class McsNotifier implements DcregNotifier
{
	private static Syslog m_logger = new Syslog("mcs", 0, IMEnvBase.getEnv("LOG_FACILITY"));
	private String study;

	/**
	 * context is not kept; only the study goes into the notice.
	 */
	public McsNotifier(IMScriptContext context, String study)
	{
		this.study = study;
	}

	@Override
	public void studyUpdated()
	{
		// Priority 6 is info, the level Helper.INFOLOG uses.
		m_logger.syslog(6, "Study updated: " + study);
	}
}
