package de.zaldevex.telco.voip.protocol.rmi.interfaces;

/**
 * The logged-in user lacks the right for the call.
 */
public class AccessDeniedException extends Exception
{
	private static final long serialVersionUID = 1L;

	public AccessDeniedException(String message)
	{
		super(message);
	}
}
