package com.elvirix.obfuscated;

/**
 * @desc                 Base class for Exceptions during packet processing
 */
public class PacketException extends Exception {

  /**
   * Base checked exception for MalformedPacketException and PacketReadException.
   */
  private static final long serialVersionUID = 795967591088069862L;

  /**
   * Base class constructor with Exception message
   * @param msg    Text for the Exception
   */
  public PacketException(String msg) {
    super(msg);
  }
}
