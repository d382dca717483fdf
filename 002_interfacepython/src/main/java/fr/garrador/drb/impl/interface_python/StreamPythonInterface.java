/*
 * Byte stream contract: reset, skip, single-byte reads and reads filling a PythonByteList.
 */
package fr.garrador.drb.impl.interface_python;

public interface StreamPythonInterface {
    void reset();

    long skip(long count);

    int read();

    int readByte();

    int readBuffer(PythonByteList b, int size);
}
