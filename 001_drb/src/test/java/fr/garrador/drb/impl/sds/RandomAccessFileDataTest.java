package fr.garrador.drb.impl.sds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import fr.garrador.drb.value.Long;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RandomAccessFileDataTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Consecutive writes of several widths put fields at every bit offset: an unsigned maximum
     * (widths that are not whole bytes, which readInteger returns as signed) and signed minimum
     * and -1 values.
     */
    @Test
    public void writesAndReadsIntegersOfAnyWidthAtAnyBitOffset() throws Exception {
        RandomAccessFileData data = new RandomAccessFileData(folder.newFile("bits"));
        int[] widths = {1, 3, 5, 7, 8, 12, 13, 17, 32, 33};
        for (int width : widths) {
            if (width%8!=0) data.writeInteger(new Long((1L<<width)-1), new Length(0, width), false);
            data.writeInteger(new Long(-(1L<<(width-1))), new Length(0, width), true);
            data.writeInteger(new Long(-1), new Length(0, width), true);
        }
        data.seek(0);
        long position = 0;
        for (int width : widths) {
            if (width%8!=0) {
                assertEquals(BigInteger.ONE.shiftLeft(width).subtract(BigInteger.ONE),
                    data.readInteger(new Length(0, width), false));
                position += width;
            }
            assertEquals(-(1L<<(width-1)), data.readInteger(new Length(0, width), true).longValue());
            assertEquals(-1, data.readInteger(new Length(0, width), true).longValue());
            position += 2*width;
        }
        data.seek(new Length(0, position-33));
        assertEquals(-1, data.readInteger(new Length(0, 33), true).longValue());
    }

    /** Its main writes then reads every 5, 7 and 13-bit value. */
    @Test
    public void mainFindsEveryValueWritten() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        PrintStream stderr = System.err;
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(out, true));
        try {
            RandomAccessFileData.main(new String[0]);
        } finally {
            System.setOut(stdout);
            System.setErr(stderr);
        }
        assertFalse(out.toString(), out.toString().contains("Expected"));
        assertEquals(3, out.toString().split("Writing").length-1);
    }
}
