/*
 * Reports which unique field a create or update collided on, as one of the numbered field
 * constants, and translates that field into a numeric error code.
 */
package de.zaldevex.telco.voip.protocol.rmi.interfaces;

public class UniqueKeyViolationException extends Exception
{
	private static final long serialVersionUID = 7153593696952104152L;

	public static final int	USER_NAME	= 1;
	public static final int	GROUP_NAME	= 2;
	public static final int	IMSI		= 3;
	public static final int	ALIAS_NAME	= 4;
	public static final int	DEVICE_NAME	= 5;
	public static final int	CUSTOMER_NAME	= 6;

	private int				fieldType;

	public UniqueKeyViolationException(int fieldType)
	{
		// No detail message is passed, so getMessage returns null and the field is only available
		// through whatIsNotUnique.
		this.fieldType = fieldType;
	}

	public int whatIsNotUnique()
	{
		return this.fieldType;
	}
	/**
	 * CUSTOMER_NAME (6) gives 14, while DEVICE_NAME (5) and any unknown code give 201.
	 */
	public int toErrorCode()
	{
		int errorCode;
		switch(this.fieldType)
		{
		case USER_NAME:
			errorCode = 10;
			break;
		
		case GROUP_NAME:
			errorCode = 11;
			break;
		
		case IMSI:
			errorCode = 12;
			break;

		case ALIAS_NAME:
			errorCode = 13;
			break;

		case CUSTOMER_NAME:
			errorCode = 14;
			break;
		
		case DEVICE_NAME:
			// falls through
		default:
			errorCode = 201;
			break;
		}

		return errorCode;
	}
}
