/*
 * Numeric codes for public, private and locked groups, numbered consecutively from zero.
 */
package de.zaldevex.telco.voip.protocol;

import de.zaldevex.telco.util.NoObfuscate;

public interface PTTGroupTypeConstants extends NoObfuscate
{
  public static final int GROUP_TYPE_PUBLIC = 0x0;
  public static final int GROUP_TYPE_PRIVATE = 0x1;
  public static final int GROUP_TYPE_LOCKED = 0x2;
}
