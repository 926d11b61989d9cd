/*
 * RepositoryHandler lowercases each constant into a folder name: DICOM becomes dicom.
 */
package imagemed.repohandler;

public enum Repository
{
	DICOM
}
