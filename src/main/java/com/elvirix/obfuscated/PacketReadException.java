package com.elvirix.obfuscated;

/**
 * @desc                 Exception for Packet read errors
 */
public class PacketReadException extends PacketException {

  /**
   * A PacketException subclass, so handlers of PacketException receive it too.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Base class constructor with Exception message
   * @param msg    Text for the Exception
   */
  public PacketReadException(String msg) {
    super(msg);
  }

}
