package imagemed.dicom;

/** Told by RegisterDicomFile.updateStudy after a study's entry is updated. */
public interface DcregNotifier
{
	/**
	 * Called only when updateStudy's notify flag is true.
	 */
	void studyUpdated();
}
