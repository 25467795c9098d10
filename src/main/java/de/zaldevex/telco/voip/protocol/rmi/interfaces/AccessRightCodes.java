/*
 * Integer codes telling admin users (1) from dispatcher users (2).
 */
package de.zaldevex.telco.voip.protocol.rmi.interfaces;

public interface AccessRightCodes {
	public static final int ADMIN_USER = 1;
	public static final int DISPATCHER_USER = 2;
}
