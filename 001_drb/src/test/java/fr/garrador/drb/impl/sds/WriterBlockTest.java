package fr.garrador.drb.impl.sds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import fr.garrador.drb.DrbDefaultMutableNode;
import fr.garrador.drb.DrbFactory;
import fr.garrador.drb.DrbNode;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WriterBlockTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static DrbNode create(File data, File schema) {
        return new SdfFactory().open(DrbFactory.open(data.getPath()), DrbFactory.open(schema.getPath()));
    }

    /** Appends a copy of each child of from to the block, then of their children to the result. */
    static void copy(DrbNode from, DrbNode block) {
        // Each copy is appended before its own children, so the written tree grows in document
        // order. The children must come in the order the schema gives them.
        for (int i=0; i<from.getChildrenCount(); i++) {
            DrbNode child = from.getChildAt(i);
            DrbNode node = new DrbDefaultMutableNode(child.getName());
            // Nodes that only hold structure get no value.
            if (child.getValue()!=null) node.setValue(child.getValue());
            copy(child, block.appendChild(node));
        }
    }

    /**
     * Writes the trees read from the binary, bit field and text files of SdfFactoryTest to new
     * files: the same bytes, which read back to the same tree. The offsets, paddings, list and
     * other file of the layout read back too.
     */
    @Test
    public void writesDataThatReadsBackToTheAppendedNodes() throws Exception {
        File dir = folder.getRoot();
        File out = folder.newFolder("out");
        for (File[] files : new File[][] {SdfFactoryTest.records(dir), SdfFactoryTest.bits(dir),
                SdfFactoryTest.lines(dir), SdfFactoryTest.layout(dir)}) {
            DrbNode read = SdfFactoryTest.open(files);
            File written = new File(out, files[0].getName());
            // Opening a file that does not exist yet with the schema gives a tree whose appended
            // nodes are written to that file.
            copy(read, create(written, files[1]));
            assertEquals(SdfFactoryTest.xml(read),
                SdfFactoryTest.xml(SdfFactoryTest.open(new File[] {written, files[1]})));
            // Bytes the layout never reads, such as XXXX and the '-' before c, are not in the
            // tree, so for this job only the tree read back is compared.
            if (files[0].getName().startsWith("layout")) continue;
            assertArrayEquals(Files.readAllBytes(files[0].toPath()), Files.readAllBytes(written.toPath()));
        }
    }

    @Test
    public void refusesNullUnknownAndExtraNodes() throws Exception {
        File[] files = SdfFactoryTest.records(folder.getRoot());
        DrbNode root = create(new File(folder.getRoot(), "new.bin"), files[1]);
        assertThrows(NullPointerException.class, () -> root.appendChild(null));
        // count belongs under header, not directly under the root.
        assertThrows(UnsupportedOperationException.class,
            () -> root.appendChild(new DrbDefaultMutableNode("count")));
        root.appendChild(new DrbDefaultMutableNode("header"));
        // header occurs once in the schema, so a second one is refused.
        assertThrows(UnsupportedOperationException.class,
            () -> root.appendChild(new DrbDefaultMutableNode("header")));
    }
}
