/*
 * Signals a missing study folder, an unreadable file or a non-DICOM file.
 */
package imagemed.dicom;

import imagemed.exception.IMException;

public class RegisterException extends IMException
{
	public RegisterException(String message)
	{
		super(message);
	}
}
