/*
 * Result codes, with each kind kept in its own numeric band: 0x00 to 0x01 success, 0x0a to 0x0e
 * name clashes, 0x14 to 0x18 missing items, 0x1e to 0x1f refusals, 0x28 position, 0x32 to 0x33 bad
 * requests, and 0xc8 upward internal errors.
 */
package de.zaldevex.telco.voip.protocol;

import de.zaldevex.telco.util.NoObfuscate;

public interface PTTErrorCodes extends NoObfuscate
{  
  public static final int RESULT_OK = 0x00;
  public static final int RESULT_AWAITING_CONFIRMATION = 0x01;

  public static final int ERROR_USER_NAME_ALREADY_USED = 0x0a;
  public static final int ERROR_GROUP_NAME_ALREADY_USED = 0x0b;
  public static final int ERROR_IMSI_ALREADY_USED = 0x0c;
  public static final int ERROR_ALIAS_ALREADY_USED = 0x0d;
  public static final int ERROR_CUSTOMER_NAME_ALREADY_USED = 0x0e;

  public static final int ERROR_CUSTOMER_NOT_FOUND = 0x14;
  public static final int ERROR_GROUP_NOT_FOUND = 0x15;
  public static final int ERROR_USER_NOT_FOUND = 0x16;
  public static final int ERROR_STATUS_NOT_FOUND = 0x17;
  public static final int ERROR_MESSAGE_NOT_FOUND = 0x18;

  /**
   * At 0x28 (40) this sits numerically above the 0x1e and 0x1f entries listed after it.
   */
  public static final int ERROR_POSITION_UNKNOWN = 0x28;

  public static final int ERROR_PERMISSION_DENIED = 0x1e;
  public static final int ERROR_REQUEST_BANNED = 0x1f;

  public static final int ERROR_BAD_REQUEST = 0x32;
  public static final int ERROR_CLIENT_TOO_OLD = 0x33;

  public static final int ERROR_TEMPORARY_ERROR_BASE = 0xc8;
  /**
   * Equals ERROR_TEMPORARY_ERROR_BASE + 1, and the next code is base + 2.
   */
  public static final int ERROR_INTERNAL_ERROR = 0xc9;
  public static final int ERROR_NOT_IMPLEMETED = 0xca;
}
