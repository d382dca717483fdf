/*
 * Tests RandomAccessStreamData, which serves seeks, lengths and reads from the InputStream that a
 * DRB node gives. length() and backward seeks give up the current stream and take a new one from
 * the node. The second test records every stream handed out to check that the ones given up were
 * closed. The last test checks line and UTF reads and the position after them.
 */
package fr.garrador.drb.impl.sds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import fr.garrador.drb.DrbFactory;
import fr.garrador.drb.impl.DrbNodeImpl;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RandomAccessStreamDataTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Its main seeks forward and backward (reopening the stream) and prints 10-byte windows. */
    @Test
    public void mainPrintsTheWindowsOfForwardAndBackwardSeeks() throws Exception {
        File file = folder.newFile("letters.txt");
        Files.write(file.toPath(), "0123456789abcdefghijklmnopqrstuvwxyz".getBytes());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(out, true));
        try {
            RandomAccessStreamData.main(new String[] {file.getPath()});
        } finally {
            System.setErr(err);
        }
        // Log lines starting with log4j are removed first; the windows start at 14, 5, 1, 14 and
        // 2, so three of the five seeks go backward.
        assertEquals("length=36\nbuf=efghijklmn\nbuf=56789abcde\nbuf=123456789a\n"+
            "buf=efghijklmn\nbuf=23456789ab\n", out.toString().replaceAll("(?m)^log4j.*\n", ""));
    }

    /**
     * A buffered stream skips only what it holds and reports nothing available; each stream
     * given up by length() or a backward seek is closed.
     */
    @Test
    public void seeksAndMeasuresBufferedStreamsAndClosesTheOldOnes() throws Exception {
        File file = folder.newFile("letters.txt");
        Files.write(file.toPath(), "0123456789abcdefghijklmnopqrstuvwxyz".getBytes());
        List<InputStream> streams = new ArrayList<>();
        // Each stream the node hands out is wrapped in a 4-byte buffer that reports nothing
        // available, and is kept in order of creation.
        RandomAccessStreamData data = new RandomAccessStreamData(new SdfFactoryTest.StreamNode(file, null) {
            public Object getImpl(Class impl) {
                streams.add(new BufferedInputStream((InputStream)super.getImpl(impl), 4) {
                    public int available() {
                        return 0;
                    }
                });
                return streams.get(streams.size()-1);
            }
        });
        assertEquals(36, data.length());
        data.seek(2);
        assertEquals('2', data.readByte());
        // From position 3 this skips seven bytes, more than the 4-byte buffer holds.
        data.seek(10);
        assertEquals('a', data.readByte());
        // Going from position 11 to 1 is backward, so a new stream is needed.
        data.seek(1);
        assertEquals('1', data.readByte());
        for (InputStream stream : streams.subList(0, streams.size()-1)) {
            // A closed BufferedInputStream throws IOException on read; the last stream is still in
            // use and is not checked.
            assertThrows(IOException.class, stream::read);
        }
    }

    /** Line terminators (\r\n, \r, \n) and the length and bytes of a UTF string count. */
    @Test
    public void countsLineTerminatorsAndUtfBytes() throws Exception {
        File file = folder.newFile("lines.bin");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // These ten bytes end the lines with \r\n, \r and \n.
        out.writeBytes("ab\r\ncd\ref\n");
        // writeUTF puts a two-byte length before five bytes, two for each é and one for t, so the
        // string ends at byte 17.
        out.writeUTF("\u00e9t\u00e9");
        out.writeBytes("gh");
        Files.write(file.toPath(), bytes.toByteArray());
        RandomAccessStreamData data = new RandomAccessStreamData((DrbNodeImpl)DrbFactory.open(file.getPath()));
        assertEquals("ab", data.readLine());
        assertEquals("cd", data.readLine());
        assertEquals("ef", data.readLine());
        assertEquals("\u00e9t\u00e9", data.readUTF());
        // 17 = 10 + 2 + 5, the start of gh.
        data.seek(17);
        assertEquals("gh", data.readLine());
        // After the last byte, readLine gives null.
        assertNull(data.readLine());
    }
}
