package fr.garrador.drb.impl.sds;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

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
        assertEquals("length=36\nbuf=efghijklmn\nbuf=56789abcde\nbuf=123456789a\n"+
            "buf=efghijklmn\nbuf=23456789ab\n", out.toString().replaceAll("(?m)^log4j.*\n", ""));
    }
}
