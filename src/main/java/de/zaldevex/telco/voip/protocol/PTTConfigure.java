/*
 * Numeric identifiers for configuration parameters, grouped by the comments into client, server,
 * client value, location, login and sound settings.
 */
package de.zaldevex.telco.voip.protocol;

import de.zaldevex.telco.util.NoObfuscate;

public interface PTTConfigure extends NoObfuscate
{
  // client settings
  public static final int KEEPALIVE_TIMEOUT = 0x00;
  public static final int SPEEX_QUALITY = 0x01;
  public static final int PACKET_DURATION = 0x02;
  public static final int RECEIVER_BUFFERSIZE = 0x03;

  // server settings
  public static final int START_TLS = 0x05;
  /**
   * Values run from 0x00 to 0x17 with no entry for 0x04 or 0x13. The compiler does not reject two
   * keys that share a value, so a new key needs a number not already listed here.
   */
  public static final int STOP_TLS = 0x06;
  public static final int USED_ENCODER = 0x07;
  
  //values of client
  public static final int BLUETOOTH_MAC_ADDRESS = 0x08;
  
  //Location settings for client
  public static final int LBS_LOCATE_INTERVAL = 0x09;
  public static final int LBS_SEND_INTERVAL = 0x0a;
  public static final int LBS_GPS_DELTA = 0x0b;
  public static final int LBS_FORCED_METHOD = 0x0c;
  
  //Login settings
  public static final int LOGIN_METHOD = 0x0d;
  public static final int LOGIN_CUSTOMER = 0x0e;
  public static final int LOGIN_USERNAME = 0x0f;
  public static final int LOGIN_PASSWORD_USERNAME = 0x10;
  public static final int LOGIN_PASSWORD_IMSI = 0x11;
  public static final int LOGIN_USE_SSL = 0x12;
  
  //Sound settings
  public static final int SOUND_VOICE = 0x14;
  public static final int SOUND_SFX = 0x15;
  public static final int SOUND_BOOST = 0x16;
  public static final int SOUND_SPEAKER = 0x17;
}
