/*
 * Reads bit fields of any width from a byte array, most significant bit first, up to a given byte
 * length. One byte at a time is held in curByte, with bitsLeft counting its unread low bits and
 * mask keeping only those bits.
 */
package com.elvirix.obfuscated;

import java.io.EOFException;

public class BitReader {
    private byte[] bytes;
    private int length;
    private int bitsLeft;
    private int curByte;
    private int bytePos;
    private int mask;

    public BitReader(byte[] data, int length) {
        if (data == null) throw new IllegalArgumentException("bytes is null");

        this.bytes = data;
        this.length = length;
        bitsLeft = 0;
        bytePos = 0;
    }

    /**
     * Takes what is left of the current byte, shifts left and loads the next byte until the rest
     * of the request fits. Example: with 3 bits 101 left and next byte 0xF0, readBits(5) takes
     * 101, loads 0xF0, takes its top 2 bits 11, giving 10111 = 23.
     */
    public int readBits(int nBits) throws EOFException {
        if (bitsLeft == 0)
            loadByte();

        int retVal = 0;
        while (nBits > bitsLeft) {
            nBits -= bitsLeft;

            retVal <<= bitsLeft;
            retVal |= takeBits(bitsLeft);

            loadByte();
        }

        retVal <<= nBits;
        retVal |= takeBits(nBits);
        return retVal;
    }

    private int takeBits(int nBits) {
        if (nBits > bitsLeft) throw new IllegalStateException();

        bitsLeft -= nBits;
        // The unread bits above the new bitsLeft position are the ones being taken.
        int retVal = curByte >> (bitsLeft);
        mask >>= nBits;
        curByte &= mask;
        return retVal;
    }

    private void loadByte() throws EOFException {
        // End of data is reached after length bytes, even if the array is longer.
        if (bytePos >= length) throw new EOFException();

        curByte = ((int)bytes[bytePos]) & 0xFF;
        bytePos++;
        mask = 0xff;
        bitsLeft = 8;
    }

    public void readBytes(byte[] bytes, int totalBits) throws EOFException {
        int allBytes = totalBits >> 3;
        int i;

        for (i = 0; i < allBytes; i++) {
            bytes[i] = (byte)readBits(8);
        }

        int remainingBits = totalBits & 0x7;
        if (remainingBits > 0) {
            // A trailing partial byte is left-aligned, the same layout BitWriter.addBytes reads
            // from.
            bytes[i] = (byte)(readBits(remainingBits) << (8 - remainingBits));
        }
    }
}
