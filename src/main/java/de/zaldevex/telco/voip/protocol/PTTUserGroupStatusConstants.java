/*
 * Defines the five group membership states, 0 to 4; any class implementing this interface can use
 * the names unqualified.
 */
package de.zaldevex.telco.voip.protocol;

import de.zaldevex.telco.util.NoObfuscate;

public interface PTTUserGroupStatusConstants extends NoObfuscate {
	public static final int GROUP_STATUS_NONE = 0;
	public static final int GROUP_STATUS_REQUESTED = 1;
	public static final int GROUP_STATUS_INVITED = 2;
	public static final int GROUP_STATUS_PARTICIPANT = 3;
	public static final int GROUP_STATUS_BANNED = 4;
}
