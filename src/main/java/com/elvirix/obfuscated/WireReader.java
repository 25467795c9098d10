package com.elvirix.obfuscated;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class WireReader {
  /**
   * End of stream is an EOFException here rather than -1.
   */
  private static int readByte(InputStream is) throws IOException {
    int c = is.read();
    if(c == -1) throw new EOFException("end of stream");
    return c;
  }

  public static boolean readBoolean(InputStream is) throws IOException {
    // Only the byte value 1 reads as true.
    return readByte(is) == 1;
  }

  /**
   * Most significant 7-bit group first; a set high bit means another byte follows. 0x81 0x00 gives
   * 128. Past 31 bits the result wraps, which callers see as negative.
   */
  public static int readVarInt(InputStream is) throws IOException {
    int result = 0;
    // Starts with the high bit set so the loop reads at least one byte.
    int val = 0x80;
    while(((val >> 7) & 0x01) == 1) {
      //     CHECKSTYLE IGNORE MagicNumber FOR NEXT 6 LINES
      val = readByte(is);
      result <<= 7;
      result |= (val & 0x7f);
    }
    return result;
  }

  public static int readSignedVarInt(InputStream is) throws IOException {
    int val = readByte(is);
    //     CHECKSTYLE IGNORE MagicNumber FOR NEXT 3 LINES
    int result = (((val >> 6) & 0x01) == 1? -1 : 0);
    result <<= 7;
    result |= (val & 0x7f);

    while(((val >> 7) & 0x01) == 1) {
      //     CHECKSTYLE IGNORE MagicNumber FOR NEXT 2 LINES
      val = readByte(is);
      result <<= 7;
      result |= (val & 0x7f);
    }
    return result;
  }

  public static long readVarLong(InputStream is) throws IOException {
    long val = readByte(is);
    //     CHECKSTYLE IGNORE MagicNumber FOR NEXT 3 LINES
    long result = (((val >> 6) & 0x01) == 1? -1 : 0);
    result <<= 7;
    result |= (val & 0x7f);

    while(((val >> 7) & 0x01) == 1) {
      //     CHECKSTYLE IGNORE MagicNumber FOR NEXT 2 LINES
      val = readByte(is);
      result <<= 7;
      result |= (val & 0x7f);
    }

    return result;
  }

  public static long readLong(InputStream is) throws IOException {
    return readVarLong(is);
  }

  /**
   * Reads 1- to 3-byte sequences up to a 0 byte. Hitting the end of the stream also ends the
   * string and returns what was read.
   */
  public static String readString(InputStream is) throws IOException {
    StringBuffer result = new StringBuffer();

    try {
      while(true) {
        int v1 = readByte(is);
        int v2, v3;

        if(v1 == 0) break;		// end of string marker

        if((v1 & 0x80) == 0) {
          result.append((char)v1);
        }
        else if((v1 & 0x40) != 0) {
          //           CHECKSTYLE IGNORE MagicNumber FOR NEXT 1 LINES
          if((v1 & 0x20) == 0) {
            //        CHECKSTYLE IGNORE MagicNumber FOR NEXT 2 LINES
            v2 = readByte(is);
            // Two-byte form: 0xC3 0xA9 gives (3 << 6) + 0x29 = 233.
            result.append((char)(((v1 & 0x1f) << 6) +
              (v2 & 0x3f)));
          }
          else if((v1 & 0x10) == 0) {
            //        CHECKSTYLE IGNORE MagicNumber FOR NEXT 3 LINES
            v2 = readByte(is);
            v3 = readByte(is);
            result.append((char)(((v1 & 0x0f) << 12) +
              ((v2 & 0x3f) << 6) +
              (v3 & 0x3f)));
          }
        }
      }
    }
    catch(EOFException e) {
    }
    return result.toString();
  }

  /**
   * Throws EOFException if fewer than length bytes remain.
   */
  public static byte[] readBytes(InputStream is, int length) throws IOException {
    byte[] result = new byte[length];
    int i;
    int v;

    for(i = 0; i < length; i++) {
      if((v = is.read()) == -1)
        throw new EOFException();
      result[i] = (byte)v;
    }

    return result;
  }

  /**
   * Reads to the end of the stream; an empty stream gives an empty array.
   */
  public static byte[] readAll(InputStream is) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    while(true) {
      int val = is.read();
      if(val == -1) break;
      bos.write(val);
    }
    return bos.toByteArray();
  }

  /**
   * The caller supplies the instance to fill; null is an IllegalArgumentException, not an
   * IOException.
   */
  public static DescriptorBlock readDescriptor(InputStream is, DescriptorBlock desc) throws IOException {
    if(desc != null) {
      desc.readFrom(is);
      return desc;
    }
    else {
      throw new IllegalArgumentException("supplied DescriptorBlock cant be null");
    }
  }

  public static double readSeconds(InputStream is) throws IOException {
    // Microseconds to seconds: 1500000 gives 1.5.
    return readSignedVarInt(is) / 1000000.0;
  }
}
