/*
 * Packs integer fields of chosen widths into a growing byte array, most significant bit first.
 * Whole bytes go into bytes and byteCount; bits of the unfinished byte collect in current,
 * right-aligned, with bitCount counting them. toByteArray pads the last partial byte with zero low
 * bits, and append copies another writer's content bit for bit.
 */
package com.elvirix.obfuscated;

public class BitWriter {

    private int current;
    private int byteCount;
    private int bitCount;
    private byte[] bytes = new byte[10];

    public BitWriter() {
        reset();
    }

    /*Adds the nBits lowest bits of n to the stream, most significant bit first.<BR>
    n must be non-negative and fit into nBits bits.
    */
    public void addBits(int n, int nBits) {
        // Only values that fit are accepted: for nBits 3 the range is 0 to 7, so 8 throws.
        if ((n >= (1 << nBits)) || (n < 0)) {
            throw new IllegalArgumentException("addBits: " + n + " (" + nBits + ") bits");
        }

        // Reserves room for every whole byte the new bits could complete, plus one.
        ensureCapacity(byteCount + (nBits >> 3) + 1);

        for (int i = nBits - 1; i >= 0; i--) {
            current = (current << 1) | ((n >> i) & 0x01);
            bitCount++;

            if (bitCount == 8) {
                // Eight bits collected: store the byte and start the next one.
                bytes[byteCount++] = (byte)current;
                bitCount = 0;
                current = 0;
            }
        }
    }

    private void ensureCapacity(int bytesNeeded) {
        if (bytes.length < (bytesNeeded)) {
            byte[] newBytes = new byte[bytes.length * 2];
            System.arraycopy(bytes, 0, newBytes, 0, bytes.length);
            bytes = newBytes;
        }
    }

    public void addBytes(byte[] bytes, int totalBits) {
        int allBytes = totalBits >> 3;
        int i;

        for (i = 0; i < allBytes; i++) {
            addBits(bytes[i] & 0xFF, 8);
        }

        int remainingBits = totalBits & 0x7;
        if (remainingBits > 0) {
            // Takes the top remainingBits of the last byte, the reverse of the left alignment
            // toByteArray gives a partial byte.
            addBits((bytes[i] & 0xFF) >> (8 - remainingBits), remainingBits);
        }
    }

    public void append(BitWriter other) {
        addBytes(other.bytes, other.byteCount << 3);
        // The other writer's unfinished bits follow its whole bytes.
        addBits(other.current, other.bitCount);
    }

    public void reset() {
        // The array is kept, so later writes overwrite the old bytes.
        byteCount = 0;
        bitCount = 0;
        current = 0;
    }

    public byte[] toByteArray() {
        byte[] retVal = new byte[byteCount + (bitCount > 0 ? 1 : 0)];

        System.arraycopy(bytes, 0, retVal, 0, byteCount);
        if (bitCount > 0) {
            // Example: bitCount 3 with current 101 yields 10100000.
            retVal[byteCount] = (byte)(current << (8 - bitCount));
        }
        return retVal;
    }

}
