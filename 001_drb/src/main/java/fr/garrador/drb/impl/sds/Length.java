package fr.garrador.drb.impl.sds;

/**
 * A size or a position in data: whole bytes plus 0 to 7 bits.
 */
class Length {

    /**
     * Number of whole bytes.
     */
    private long length;

    /**
     * Number of bits past the whole bytes, 0 to 7.
     */
    private int bitLength;

    /**
     * Bits of 8 or more carry into the bytes: (0, 13) is 1 byte and 5 bits.
     *
     * @param bytes The number of bytes.
     * @param bits The number of bits added to the bytes.
     */
    Length(long bytes, long bits) {
        length = bytes + bits/8;
        bitLength = (int)(bits%8);
    }

    long getLength() {
        return length;
    }

    int getBitLength() {
        return bitLength;
    }
}
