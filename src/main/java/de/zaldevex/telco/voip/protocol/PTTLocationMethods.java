/*
 * Location method codes and a ranking of them by an accuracy figure, where a smaller figure means
 * a better method. getAccuracy maps each code to its figure, and compareMethods orders two codes
 * by those figures. The four predicates reduce that comparison to a boolean.
 */
package de.zaldevex.telco.voip.protocol;

import de.zaldevex.telco.util.NoObfuscate;

public class PTTLocationMethods implements NoObfuscate
{
  public static final int LOCATION_METHOD_OFF = 0x00;
  public static final int LOCATION_METHOD_GPS = 1;
  public static final int LOCATION_METHOD_GALILEO = 2;
  public static final int LOCATION_METHOD_CELL_SINGLE = 3;
  public static final int LOCATION_METHOD_CELL_TRIANGULATION_DAMPENING = 4;
  public static final int LOCATION_METHOD_CELL_TRACKING = 5;
  public static final int LOCATION_METHOD_WLAN = 6;
  public static final int LOCATION_METHOD_GEOIP = 7;
  public static final int LOCATION_METHOD_CELL_TRIANGULATION_TIMINGADVANCE = 8;
  public static final int LOCATION_METHOD_HOMEZONE = 9;
  public static final int LOCATION_METHOD_MAP_POSITION = 10;
  public static final int LOCATION_METHOD_RFID = 11;
  
  public static final int getAccuracy(int method)
  {
    switch(method)
    {
    // OFF maps to 0, the smallest figure of all, so compareMethods ranks it ahead of every other
    // code.
    case LOCATION_METHOD_OFF:
      return 0;
    case LOCATION_METHOD_HOMEZONE:
      return 50000;
    case LOCATION_METHOD_GEOIP:
      return 25000;
    case LOCATION_METHOD_CELL_TRIANGULATION_DAMPENING:
      return 750;
    case LOCATION_METHOD_CELL_TRACKING:
      return 1000;
    case LOCATION_METHOD_CELL_SINGLE:
      return 1500;
    case LOCATION_METHOD_WLAN:
      return 150;
    case LOCATION_METHOD_CELL_TRIANGULATION_TIMINGADVANCE:
      return 500;
    case LOCATION_METHOD_GPS:
      return 50;
    case LOCATION_METHOD_GALILEO:
      return 10;
    case LOCATION_METHOD_MAP_POSITION:
      return 1;
    case LOCATION_METHOD_RFID:
      return 5;
    default: 
      // Any undefined code gets the largest int, so it ranks behind every listed method. Two
      // undefined codes compare as equal.
      return Integer.MAX_VALUE ;      
    }
  }
  
  public static int compareMethods(int method1, int method2)
  {
    int acc1 = getAccuracy(method1);
    int acc2 = getAccuracy(method2);
    // All listed figures differ, so a result of 0 comes only from the same code or from two
    // undefined codes. Example: GPS (50) against WLAN (150) gives -1, so isBetterMethod(GPS, WLAN)
    // is true.
    if(acc1 > acc2) 
      return 1;
    else if (acc1 < acc2)
      return -1;
    else
      return 0;
  }
  
  /**
   * method1 is better than method2
   */
  public static boolean isBetterMethod(int method1, int method2)
  {
    return compareMethods(method1, method2) < 0;
  }
  
  public static boolean isBetterOrEqualMethod(int method1, int method2)
  {
    return compareMethods(method1, method2) <= 0;
  }  
    
  public static boolean isWorseMethod(int method1, int method2)
  {
    return compareMethods(method1, method2) > 0;
  }
  
  public static boolean isWorseOrEqualMethod(int method1, int method2)
  {
    return compareMethods(method1, method2) >= 0;
  }  
}
