package fr.garrador.drb.impl.interface_python;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class PythonByteListTest {
    @Test
    public void appendsAdvanceFromTheOffsetAndStopAtSizeBuffer() {
        byte[] dest = new byte[6];
        // sizeBuffer 5 is the end index in dest, so 4 bytes fit after offset 1
        PythonByteList list = new PythonByteList(dest, 1, 5);
        // Only count bytes are copied, so the 9 never reaches dest.
        list.append_elements(new byte[] { 1, 2, 9 }, 2);
        list.append_elements(new byte[] { 3, 4 }, 2);
        // elements() returns the whole dest array, including the untouched first and last bytes.
        assertArrayEquals(new byte[] { 0, 1, 2, 3, 4, 0 }, list.elements());

        // One more byte would pass the end index: nothing is copied
        list.append_elements(new byte[] { 5 }, 1);
        assertArrayEquals(new byte[] { 0, 1, 2, 3, 4, 0 }, dest);
    }
}
