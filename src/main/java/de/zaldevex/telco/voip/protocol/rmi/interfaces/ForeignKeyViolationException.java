package de.zaldevex.telco.voip.protocol.rmi.interfaces;

/**
 * The object is still referenced by others.
 */
public class ForeignKeyViolationException extends Exception
{
	private static final long serialVersionUID = 1L;
}
