/*
 * Wraps a caller-supplied byte array as a bounded append buffer whose write position advances up
 * to sizeBuffer.
 */
package fr.garrador.drb.impl.interface_python;

public class PythonByteList {

    protected byte[] dest;
    protected int sizeBuffer = 0;
    protected int offset = 0;

    public PythonByteList(byte[] buffer, int offset, int size) {
        this.dest = buffer;
        this.sizeBuffer = size;
        this.offset = offset;
    }

    // Copies the data only if it fits within sizeBuffer; otherwise nothing is appended.
    public void append_elements (byte[] src, int size_from) {
        // sizeBuffer is an absolute end index, not a length from the start offset: with offset 4
        // and size 10, a 6-byte append fits, and later ones are dropped.
        if (offset + size_from <= sizeBuffer) {
            System.arraycopy(src, 0, dest, offset, size_from);
            offset += size_from;
        }
    }

    public byte[] elements () {
        return dest;
    }

    public int  sizeBuffer () {
        return sizeBuffer;
    }
    public int  capacity () {
        return dest.length;
    }
}
