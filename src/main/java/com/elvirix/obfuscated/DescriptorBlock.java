package com.elvirix.obfuscated;

import de.zaldevex.telco.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wraps each subclass body in an unsigned varint length prefix. The reader can then consume
 * exactly one block and hand the subclass a bounded stream.
 */
public abstract class DescriptorBlock {
  /**
   * Writes the WireData representation of the instance to this OutputStream.
   * The whole description gets prepended with its length code in unsigned
   * varint notation.
   *
   * @param os     OutputStream to be written into
   * @return       number of bytes written into stream, without the length code
   * @throws IOException  when the OutputStream throws an IOException
   */
  public int writeTo(OutputStream os) throws IOException {
    // prepare to buffer DescriptorBlock bytes into ByteArrayOutputStream
    ByteArrayOutputStream temp = new ByteArrayOutputStream();

    // the derived class actual writing
    writeData(temp);

    // write the varint length code into OutputStream
    StreamEncoder.writeUInt32(os, temp.size());

    // write the buffered data into OutputStream
    os.write(temp.toByteArray());

    // The body is buffered first because its length has to be written before it.
    return temp.size();
  }

  /**
   * Reads the WireData representation of the instance from this InputStream.
   * The data is preceded by its length code in unsigned varint notation.
   *
   * @param is       InputStream to get data from
   * @throws IOException     when an IO error occurs or the data is incomplete
   */
  public void readFrom(InputStream is) throws IOException {
    int length = WireReader.readVarInt(is);

    // readVarInt wraps values past 31 bits into negatives, so a corrupt prefix is rejected here
    // before any buffer is sized from it.
    if (length < 0) {
      throw new IOException("wrong descriptor");
    }

    // the buffer grows with the bytes actually received
    ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(length, 8192));
    // The chunk is capped at 8192 bytes, so a huge announced length cannot reserve memory before
    // the data actually arrives.
    byte[] chunk = new byte[Math.min(length, 8192)];
    int remaining = length;

    while (remaining > 0) {
      int count = Math.min(remaining, chunk.length);
      // A short read means the stream ended inside the announced block.
      if (IOUtils.readFully(is, chunk, 0, count) != count) {
        throw new IOException("wrong descriptor");
      }
      data.write(chunk, 0, count);
      remaining -= count;
    }

    // readData sees only this block's bytes and cannot read into whatever follows it.
    readData(new ByteArrayInputStream(data.toByteArray()));
  }

  /**
   * Writes the WireData representation of the instance into the OutputStream
   * @param os     OutputStream to write the data into
   * @throws IOException     when the OutputStream throws an IOException
   */
  protected abstract void writeData(OutputStream os) throws IOException;

  /**
   *
   * Reads the WireData representation of the instance from this InputStream.
   * @param is       InputStream holding exactly the data of this block
   * @throws IOException     when an IO error occurs
   */
  protected abstract void readData(InputStream is) throws IOException;
}
