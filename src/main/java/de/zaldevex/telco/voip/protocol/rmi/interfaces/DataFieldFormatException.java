/*
 * Checked exception naming which user or group field had a bad format, using one of five int codes
 * kept in fieldType.
 */
package de.zaldevex.telco.voip.protocol.rmi.interfaces;

public class DataFieldFormatException extends Exception {

	private static final long serialVersionUID = 2736460983062652038L;

	public static final int USER_USERNAME = 1;

	public static final int USER_IMSI = 2;

	public static final int USER_MSISDN = 3;

	public static final int USER_EMAIL = 4;

	public static final int GROUP_GROUPNAME = 5;

	private int fieldType;

	public DataFieldFormatException(int fieldType) {
		super();
		this.fieldType = fieldType;
	}

	public int getFieldType() {
		return fieldType;
	}

	/**
	 * Maps each known code to a display label; any other value, e.g. 0 or 6, falls through the
	 * switch and yields "???".
	 */
	public String getFieldName() {
		String s = "???";
		switch (fieldType) {
		case USER_USERNAME:
			s = "Username";
			break;
		case USER_IMSI:
			s = "IMSI";
			break;
		case USER_MSISDN:
			s = "MSISDN";
			break;
		case USER_EMAIL:
			s = "E-mail";
			break;
		case GROUP_GROUPNAME:
			s = "Groupname";
			break;
		}
		return s;
	}
}
