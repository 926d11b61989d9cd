package imagemed.repohandler;

import imagemed.imsession.IMEnvBase;

public class RepositoryHandler
{
	/** The study's folder in the repository: $REPOSITORY_HOME/dicom/STUDY. */
	public static String getLocation(Repository repository, String study)
	{
		// An unset REPOSITORY_HOME gives the path "null/dicom/STUDY".
		return IMEnvBase.getEnv("REPOSITORY_HOME") + "/" + repository.name().toLowerCase() + "/" + study;
	}
}
