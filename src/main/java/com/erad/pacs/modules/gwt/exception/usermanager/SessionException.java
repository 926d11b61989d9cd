/*
 * Checked exception with only a message; StudyForwarder.forwardStudy declares it.
 */
package com.erad.pacs.modules.gwt.exception.usermanager;

public class SessionException extends Exception
{
	public SessionException(String message)
	{
		super(message);
	}
}
