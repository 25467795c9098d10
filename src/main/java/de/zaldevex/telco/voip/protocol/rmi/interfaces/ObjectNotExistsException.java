/*
 * Signals that a requested object of one of the numbered kinds is absent, and carries that kind
 * code so callers can both build a readable message and turn it into a numeric error code through
 * toErrorCode. getTypeString supplies the label used by both constructors and by toString.
 */
package de.zaldevex.telco.voip.protocol.rmi.interfaces;

public class ObjectNotExistsException extends Exception
{
	private static final long serialVersionUID = 100614214931905588L;

	public static final int	CUSTOMER	= 1;
	public static final int	USER		= 2;
	public static final int	GROUP		= 3;
	public static final int	STATUS		= 4;
	public static final int	DEVICE		= 5;
	public static final int	MESSAGE		= 6;

	private int		objectType;
	private String	message		= "";

	public ObjectNotExistsException(int objectType)
	{
		super("objectType: " + getTypeString(objectType));
		this.objectType = objectType;
	}

	public ObjectNotExistsException(int objectType, String message)
	{
		super("objectType:" + getTypeString(objectType) + "  message:" + message);
		this.objectType = objectType;
		this.message = message;
	}

	public int getObjectType()
	{
		return this.objectType;
	}

	@Override
	public String toString()
	{
		// Throwable.toString already holds the class name and the detail message, so (USER, "x")
		// gives "...ObjectNotExistsException: objectType:USER  message:x - objectType:USER
		// message:x".
		return super.toString() + " - objectType:" + getTypeString(this.objectType) + "  message:" + this.message;
	}

	/**
	 * Any code without a case yields an empty label, e.g. DEVICE (5) produces a message of just
	 * "objectType: ".
	 */
	private static String getTypeString(int objectType)
	{
		String msg = "";
		switch(objectType)
		{
		case CUSTOMER:
			msg = "CUSTOMER";
			break;
		case USER:
			msg = "USER";
			break;
		case GROUP:
			msg = "GROUP";
			break;
		case STATUS:
			msg = "STATUS";
			break;
		case MESSAGE:
			msg = "MESSAGE";
			break;
		}
		return msg;
	}

	/**
	 * GROUP gives 21 while USER gives 22; codes without a case, such as DEVICE (5), map to 201.
	 */
	public int toErrorCode()
	{
		int error;
		switch(objectType)
		{
		case CUSTOMER:
			error = 20;
			break;
		case USER:
			error = 22;
			break;
		case GROUP:
			error = 21;
			break;
		case STATUS:
			error = 23;
			break;
		case MESSAGE:
			error = 24;
			break;
		default:
			error = 201;
			break;
		}
		return error;
	}
}
