/*
 * Fixed set of client brand types, each pairing a numeric id with a display name. The private
 * constructor keeps the six constants the only instances, and findById turns an id back into its
 * constant.
 */
package de.zaldevex.telco.voip.protocol;

import de.zaldevex.telco.util.NoObfuscate;

public class PTTClientType implements NoObfuscate
{
  public static final PTTClientType UNKNOWN_CLIENT = new PTTClientType(0, "unknown");
  public static final PTTClientType BRAND_NONE = new PTTClientType(1, "unbranded");
  public static final PTTClientType BRAND_ELVIRIX = new PTTClientType(2, "elvirix");
  public static final PTTClientType BRAND_PSI = new PTTClientType(3, "psi");
  public static final PTTClientType BRAND_CYMERA = new PTTClientType(4, "cymera");
  public static final PTTClientType BRAND_TALKIP = new PTTClientType(5, "talkip");
  
  /**
   * Each entry's position must equal its id. It is declared after the constants, so they are
   * already built when the array is filled.
   */
  private static final PTTClientType[] allTypes =
  {
      UNKNOWN_CLIENT,
      BRAND_NONE,
      BRAND_ELVIRIX,
      BRAND_PSI,
      BRAND_CYMERA,
      BRAND_TALKIP
  };

  public int getId()
  {
    return id;
  }

  public String getName()
  {
    return name;
  }

  private int id;
  private String name;

  private PTTClientType(int id, String name)
  {
    this.id = id;
    this.name = name;
  }
  
  @Override
  public String toString()
  {
    return name;
  }
  
  public static PTTClientType findById(int id)
  {
    // Any id outside 0 to 5, negative ones included, falls back to UNKNOWN_CLIENT. Example: 3
    // gives allTypes[3], and 6 gives UNKNOWN_CLIENT.
    return (id < allTypes.length && id >= 0 ? allTypes[id] : UNKNOWN_CLIENT);
  }
}
