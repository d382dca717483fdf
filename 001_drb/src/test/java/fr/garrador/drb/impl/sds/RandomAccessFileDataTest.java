/*
 * Exercises RandomAccessFileData on temporary files at the bit level: integers of many widths are
 * written and read back, single fields are written over existing bytes, and the resulting file
 * bytes are compared. Fields are sized with Length(bytes, bits), and each data object keeps one
 * current position that reads, writes and seeks all move, so every test depends on its order of
 * calls. The expected bytes show that bits are packed most significant first.
 */
package fr.garrador.drb.impl.sds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import fr.garrador.drb.value.Int;
import fr.garrador.drb.value.Long;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RandomAccessFileDataTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Consecutive writes of several widths put fields at every bit offset: an unsigned maximum
     * (widths that are not whole bytes) and signed minimum and -1 values.
     */
    @Test
    public void writesAndReadsIntegersOfAnyWidthAtAnyBitOffset() throws Exception {
        RandomAccessFileData data = new RandomAccessFileData(folder.newFile("bits"));
        int[] widths = {1, 3, 5, 7, 8, 12, 13, 17, 32, 33};
        for (int width : widths) {
            // A width of 5 writes (1<<5)-1 = 31, five one bits, as an unsigned field.
            if (width%8!=0) data.writeInteger(new Long((1L<<width)-1), new Length(0, width), false);
            // The signed minimum: width 5 gives -16, and width 1 gives -1.
            data.writeInteger(new Long(-(1L<<(width-1))), new Length(0, width), true);
            data.writeInteger(new Long(-1), new Length(0, width), true);
        }
        // The writes left the position after the last field, so reading starts again from byte 0.
        data.seek(0);
        long position = 0;
        for (int width : widths) {
            if (width%8!=0) {
                // The expected value is a BigInteger, up to 2^33-1 for width 33, and the unsigned
                // result is compared with it.
                assertEquals(BigInteger.ONE.shiftLeft(width).subtract(BigInteger.ONE),
                    data.readInteger(new Length(0, width), false));
                position += width;
            }
            assertEquals(-(1L<<(width-1)), data.readInteger(new Length(0, width), true).longValue());
            assertEquals(-1, data.readInteger(new Length(0, width), true).longValue());
            // Each width always has its two signed fields; the unsigned one is counted above only
            // when it was written.
            position += 2*width;
        }
        // The widths add up to 131 bits, the non-byte ones to 91, so position ends at 91+2*131 =
        // 353, and 353-33 = 320 is the first bit of the final -1 field, reached by a bit count
        // alone.
        data.seek(new Length(0, position-33));
        assertEquals(-1, data.readInteger(new Length(0, 33), true).longValue());
    }

    /** Whole unsigned bytes with the top bit set read as non-negative values. */
    @Test
    public void readsUnsignedWholeBytesAsNonNegative() throws Exception {
        RandomAccessFileData data = new RandomAccessFileData(file(0xFF, 0xFF, 0x80));
        assertEquals(255, data.readInteger(new Length(1, 0), false).intValue());
        // The next two bytes read as 0xFF80 = 65408, so the first byte is the most significant.
        assertEquals(0xFF80, data.readInteger(new Length(2, 0), false).intValue());
        data.seek(0);
        assertEquals(-1, data.readInteger(new Length(1, 0), true).intValue());
    }

    /** Over existing bytes, writeBits changes only its field, at any bit offset and width. */
    @Test
    public void writeBitsChangesOnlyItsFieldOverExistingData() throws Exception {
        // Three bits of 5 (101) over the ones of byte 1 give 10111111 = 0xBF, and the other bytes
        // stay 0xFF.
        assertArrayEquals(bytes(0xFF, 0xBF, 0xFF, 0xFF), writeBitsOverOnes(0, 3, 5));
        assertArrayEquals(bytes(0xFF, 0xE0, 0xFF, 0xFF), writeBitsOverOnes(3, 5, 0));
        assertArrayEquals(bytes(0xFF, 0x00, 0x0F, 0xFF), writeBitsOverOnes(0, 3, 0, 5, 0, 4, 0));
        // Five zero bits from bit 6 cross a byte: two clear the end of byte 1 (0xFC) and three
        // clear the top of byte 2 (0x1F).
        assertArrayEquals(bytes(0xFF, 0xFC, 0x1F, 0xFF), writeBitsOverOnes(6, 5, 0));
        assertArrayEquals(bytes(0xFF, 0xA5, 0xFF, 0xFF), writeBitsOverOnes(0, 8, 0xA5));
        // 0x048D is 0000010010001101; from bit 2 its first six bits make byte 1 11000001 = 0xC1,
        // the next eight give 0x23, and the last two, 01, start byte 3 as 0x7F.
        assertArrayEquals(bytes(0xFF, 0xC1, 0x23, 0x7F), writeBitsOverOnes(2, 16, 0x048D));
    }

    /** A write after a read that ends on a byte boundary starts on the next byte. */
    @Test
    public void writesAfterAReadEndingOnAByteBoundary() throws Exception {
        File file = file(0xFF, 0xFF);
        RandomAccessFileData data = new RandomAccessFileData(file);
        data.seek(0, 3);
        // Starting at bit 3, a 5-bit read ends exactly at the end of byte 0.
        data.readInteger(new Length(0, 5), false);
        // The five zero bits land at the top of byte 1, 00000111 = 0x07, and byte 0 is left as it
        // was.
        data.writeInteger(new Int(0), new Length(0, 5), false);
        data.close();
        assertArrayEquals(bytes(0xFF, 0x07), Files.readAllBytes(file.toPath()));
    }

    /** Writes width, value pairs from byte 1 and the bit offset of a file of four 0xFF bytes. */
    private byte[] writeBitsOverOnes(int bitOffset, int... fields) throws Exception {
        File file = file(0xFF, 0xFF, 0xFF, 0xFF);
        RandomAccessFileData data = new RandomAccessFileData(file);
        data.seek(1, bitOffset);
        // The pairs are given width first, but writeBits takes the value first and the width
        // second.
        for (int i = 0; i < fields.length; i += 2) data.writeBits(fields[i+1], fields[i]);
        data.close();
        return Files.readAllBytes(file.toPath());
    }

    private File file(int... values) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), bytes(values));
        return file;
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte)values[i];
        return bytes;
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
        // Splitting gives one piece more than the number of Writing marks, so three marks are
        // expected.
        assertEquals(3, out.toString().split("Writing").length-1);
    }
}
