/*
 * Builds small data files together with XML Schemas carrying sdf annotations, opens each pair
 * through SdfFactory, and checks the node tree it returns: values, counts, paths, and null for
 * refused input. el composes the schema text, files writes both files, and each job method lays
 * out one kind of data. open, xml and the job builders are static because WriterBlockTest reuses
 * them. StreamNode stands for data that gives only an InputStream, and the last test reopens every
 * job with the schema that SdfSchemaBuilder derives from its tree.
 */
package fr.garrador.drb.impl.sds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import fr.garrador.drb.DrbDefaultMutableNode;
import fr.garrador.drb.DrbFactory;
import fr.garrador.drb.DrbNode;
import fr.garrador.drb.impl.DrbNodeImpl;
import fr.garrador.drb.impl.xml.XmlWriter;
import fr.garrador.drb.value.ValueArray;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SdfFactoryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** An element with attributes (type, occurs), an sdf:block content, and children or an xs:simpleType. */
    static String el(String name, String attributes, String block, String... children) {
        // Attributes are pasted in as given, so callers quote their values with single quotes
        // inside Java strings.
        String text = "<xs:element name='"+name+"' "+attributes+">";
        if (block!=null) {
            // A block that already starts with <sdf:block is kept whole so it can carry its own
            // attributes, such as query; any other content is wrapped in one.
            text += "<xs:annotation><xs:appinfo>"+(block.startsWith("<sdf:block") ? block :
                "<sdf:block>"+block+"</sdf:block>")+"</xs:appinfo></xs:annotation>";
        }
        // A lone simpleType goes straight into the element; any other children, raw fragments such
        // as an <xs:sequence> string included, are wrapped in a complexType sequence.
        if (children.length==1 && children[0].startsWith("<xs:simpleType")) {
            text += children[0];
        } else if (children.length>0) {
            text += "<xs:complexType><xs:sequence>"+String.join("", children)+
                "</xs:sequence></xs:complexType>";
        }
        return text+"</xs:element>";
    }

    /** Writes the data and a schema whose root element is root; returns {data, schema}. */
    static File[] files(File dir, String name, byte[] data, String root) throws IOException {
        // Both names depend only on name, so a second call with the same name overwrites the
        // files.
        File data_file = new File(dir, name);
        File schema_file = new File(dir, name+".xsd");
        Files.write(data_file.toPath(), data);
        // root is pasted inside the schema as is; the empty string and the pair of elements that
        // boundsCountsAndRefusesBadSchemasOrData passes go in the same way.
        Files.write(schema_file.toPath(), ("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'"+
            " xmlns:sdf='"+AbstractBlock.SDF_NAMESPACE+"'>"+root+"</xs:schema>").getBytes());
        return new File[] {data_file, schema_file};
    }

    static DrbNode open(File[] files) {
        // The data node comes first and the schema node second.
        return new SdfFactory().open(DrbFactory.open(files[0].getPath()),
            DrbFactory.open(files[1].getPath()));
    }

    static String xml(DrbNode node) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlWriter.writeXML(node, out);
        return out.toString();
    }

    /** Job 1: a header count, then that many records of several types. */
    static File[] records(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // DataOutputStream writes big-endian, so each record takes 4+2+4+8+1+4 = 23 bytes after
        // the 2-byte count, 48 bytes in all.
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(2);
        for (int i=1; i<=2; i++) {
            out.writeInt(-100*i); out.writeShort(7*i); out.writeFloat(1.5f*i); out.writeDouble(-0.25*i);
            // write keeps the low byte, giving 251 and 252, which the schema reads as
            // unsignedByte.
            out.write(250+i); out.writeBytes("abc"+i);
        }
        // The number of records comes from the query on header/count, and name is a fixed 4-byte
        // string.
        return files(dir, "records.bin", bytes.toByteArray(), el("root", "", null,
            el("header", "", null, el("count", "type='xs:unsignedShort'", null)),
            el("record", "maxOccurs='unbounded'", "<sdf:occurrence query='header/count' constant='true'/>",
                el("i", "type='xs:int'", null), el("s", "type='xs:short'", null),
                el("f", "type='xs:float'", null), el("d", "type='xs:double'", null),
                el("b", "type='xs:unsignedByte'", null),
                el("name", "type='xs:string'", "<sdf:length>4</sdf:length>"))));
    }

    /** Job 2: 3, 12 and 5-bit unsigned fields then a signed 12-bit one. */
    static File[] bits(File dir) throws IOException {
        // The fields fill the 32 bits from the top: a in bits 31-29, b in 28-17, c in 16-12 and d
        // in 11-0, where -5 keeps its 12 low bits, 0xFFB.
        int word = 5<<29 | 0xABC<<17 | 17<<12 | (-5 & 0xFFF);
        // The bytes go most significant first.
        byte[] data = {(byte)(word>>>24), (byte)(word>>>16), (byte)(word>>>8), (byte)word};
        return files(dir, "bits.bin", data, el("bits", "", null,
            el("a", "type='xs:unsignedByte'", "<sdf:length unit='bit'>3</sdf:length>"),
            el("b", "type='xs:unsignedShort'", "<sdf:length unit='bit'>12</sdf:length>"),
            el("c", "type='xs:unsignedInt'", "<sdf:length unit='bit'>5</sdf:length>"),
            el("d", "type='xs:short'", "<sdf:length unit='bit'>12</sdf:length>")));
    }

    /** Job 3: comma-separated lines, as many as the file holds. */
    static File[] lines(File dir) throws IOException {
        // No count is given and maxOccurs is unbounded, so lines are read until the data ends.
        return files(dir, "lines.txt", "1,alpha,2.5\n22,beta,-1.0\n333,gamma,1000.0\n".getBytes(),
            el("lines", "", null, el("line", "minOccurs='0' maxOccurs='unbounded'", null,
                el("id", "type='xs:int'", "<sdf:encoding>ASCII</sdf:encoding><sdf:delimiter value=','/>"),
                el("name", "type='xs:string'", "<sdf:encoding>ASCII</sdf:encoding><sdf:delimiter value=','/>"),
                el("value", "type='xs:double'", "<sdf:encoding>ASCII</sdf:encoding><sdf:delimiter value='&#10;'/>"))));
    }

    /** Job 4: offsets from the root and the parent, paddings, a list, a block in another file. */
    static File[] layout(File dir) throws IOException {
        // In other.bin, offset 2 starts the int 0,0,0,99 = 99 that ext reads.
        Files.write(new File(dir, "other.bin").toPath(), new byte[] {9, 9, 0, 0, 0, 99});
        // Bytes 4-7 hold a = 7; b starts at byte 8 with the HH header, c at 8+3 = 11 reads 1,44 =
        // 300, the list 1;2;3 sits at bytes 13-17, the F footer at 18, and e = -2 at 19-20.
        byte[] data = {'X', 'X', 'X', 'X', 0, 0, 0, 7, 'H', 'H', '-', 1, 44, 1, ';', 2, ';', 3, 'F', -1, -2};
        return files(dir, "layout.bin", data, el("layout", "", null,
            el("a", "type='xs:int'", "<sdf:offset origin='root'>4</sdf:offset>"),
            el("b", "", "<sdf:padding type='header' content='H'>2</sdf:padding>"+
                    "<sdf:padding type='footer' content='F'>1</sdf:padding>",
                el("c", "type='xs:short'", "<sdf:offset origin='parent'>3</sdf:offset>"),
                el("l", "", "<sdf:array><sdf:occurrence>3</sdf:occurrence><sdf:delimiter value=';'/></sdf:array>",
                    "<xs:simpleType><xs:list itemType='xs:unsignedByte'/></xs:simpleType>")),
            el("ext", "", "<sdf:block query='other.bin'/>",
                el("x", "type='xs:int'", "<sdf:offset>2</sdf:offset>")),
            el("e", "type='xs:short'", null)));
    }

    @Test
    public void readsBinaryRecordsCountedByAQuery() throws IOException {
        DrbNode root = open(records(folder.getRoot()));
        // The three children are header and the two records.
        assertEquals(3, root.getChildrenCount());
        DrbNode record = root.getNamedChild("record", 2);
        assertEquals("/root/record[2]/name", record.getNamedChild("name", 1).getPath());
        assertEquals("-200 14 3.0 -0.5 252 abc2", values(record));
        assertEquals("-100 7 1.5 -0.25 251 abc1", values(root.getChildAt(1)));
        // The root node is its own AbstractBlock implementation.
        assertEquals(root, ((DrbNodeImpl)root).getImpl(AbstractBlock.class));
        // The returned root has no parent, even though it was opened from a data node.
        assertNull(record.getParent().getParent());
    }

    static String values(DrbNode node) {
        String text = "";
        // A child without a value adds null, as nodes holding only children do.
        for (int i=0; i<node.getChildrenCount(); i++) text += " "+node.getChildAt(i).getValue();
        return text.trim();
    }

    @Test
    public void readsBitFieldsAcrossBytes() throws IOException {
        // b is 0xABC = 2748, and d, read as a signed 12-bit 0xFFB, gives -5.
        assertEquals("5 2748 17 -5", values(open(bits(folder.getRoot()))));
    }

    @Test
    public void readsAsManyTextLinesAsTheFileHolds() throws IOException {
        DrbNode root = open(lines(folder.getRoot()));
        assertEquals(3, root.getChildrenCount());
        // getNamedChild counts from 1 and getChildAt from 0, so these pick the third line (333)
        // and the second (22).
        assertEquals("333 gamma 1000.0", values(root.getNamedChild("line", 3)));
        assertEquals("22 beta -1.0", values(root.getChildAt(1)));
    }

    @Test
    public void readsOffsetsPaddingsListsAndOtherFiles() throws IOException {
        DrbNode root = open(layout(folder.getRoot()));
        // b and ext hold only children, so their values are null.
        assertEquals("7 null null -2", values(root));
        assertEquals("99", values(root.getNamedChild("ext", 1)));
        DrbNode b = root.getNamedChild("b", 1);
        assertEquals("300 1 2 3", values(b));
        assertEquals(11, ((ValueArray)b.getNamedChild("l", 1).getValue()).getArrayType());
    }

    /** A nested sequence is read in place, between the elements before and after it. */
    @Test
    public void readsANestedSequenceBetweenElements() throws IOException {
        // The ten bytes are the shorts 1 to 5; a, b, c and d are read into m in order, and e takes
        // the last one.
        DrbNode root = open(files(folder.getRoot(), "nested.bin", new byte[] {0, 1, 0, 2, 0, 3, 0, 4, 0, 5},
            el("n", "", null, el("m", "", null, el("a", "type='xs:short'", null), "<xs:sequence>"+
                el("b", "type='xs:short'", null)+el("c", "type='xs:short'", null)+"</xs:sequence>",
                el("d", "type='xs:short'", null)), el("e", "type='xs:short'", null))));
        assertEquals("1 2 3 4", values(root.getChildAt(0)));
        assertEquals("null 5", values(root));
    }

    /** Without sdf:occurrence maxOccurs bounds the count; no or several roots, or data giving neither a RandomAccessFile nor an InputStream, give null. */
    @Test
    public void boundsCountsAndRefusesBadSchemasOrData() throws IOException {
        File dir = folder.getRoot();
        File[] files = files(dir, "max.txt", "1\n2\n3\n".getBytes(), el("lines", "", null,
            el("n", "type='xs:int' maxOccurs='2'", "<sdf:encoding>ASCII</sdf:encoding><sdf:delimiter value='&#10;'/>")));
        // Three lines are present, but maxOccurs='2' stops after two.
        assertEquals("1 2", values(open(files)));
        // An empty schema body gives no root element.
        assertNull(open(files(dir, "none.bin", new byte[1], "")));
        assertNull(open(files(dir, "two.bin", new byte[1], el("a", "", null)+el("b", "", null))));
        // A node that claims no implementation offers neither kind of access, so open returns
        // null.
        DrbNode no_access = new StreamNode(files[0], DrbFactory.open(dir.getPath())) {
            public boolean hasImpl(Class impl) {
                return false;
            }
        };
        assertNull(new SdfFactory().open(no_access, DrbFactory.open(files[1].getPath())));
    }

    /** Job 5, and the way in through a node giving only an InputStream. */
    @Test
    public void derivedSchemaOpensTheSameTree() throws IOException {
        File dir = folder.getRoot();
        // SdfSchemaBuilder writes each job's tree out as a schema, and that schema must reopen the
        // data to the same XML.
        for (File[] files : new File[][] {records(dir), bits(dir), lines(dir), layout(dir)}) {
            DrbNode root = open(files);
            File schema = new File(files[1].getPath()+".sdf.xsd");
            try (FileOutputStream out = new FileOutputStream(schema)) {
                XmlWriter.writeXML(new SdfSchemaBuilder().createSchema(root).toNode(), out);
            }
            assertEquals(xml(root), xml(open(new File[] {files[0], schema})));
            // The bit-field job is not reopened through StreamNode.
            if (files[0].getName().startsWith("bits")) continue;
            // The directory node is passed as the parent of the stream node.
            DrbNode stream_node = new StreamNode(files[0], DrbFactory.open(dir.getPath()));
            assertEquals(xml(root), xml(new SdfFactory().open(stream_node, DrbFactory.open(schema.getPath()))));
        }
    }

    /** A data node giving only an InputStream. */
    static class StreamNode extends DrbDefaultMutableNode implements DrbNodeImpl {
        File file;
        StreamNode(File file, DrbNode parent) {
            super(file.getName(), parent, 1, null, null);
            this.file = file;
        }
        /**
         * Every call opens a new FileInputStream at the start of the file; other classes, or a
         * file that fails to open, give null.
         */
        public Object getImpl(Class impl) {
            try {
                return impl==java.io.InputStream.class ? new FileInputStream(file) : null;
            } catch (IOException e) {
                return null;
            }
        }
        /**
         * Only InputStream is claimed, so no RandomAccessFile is offered.
         */
        public boolean hasImpl(Class impl) {
            return impl==java.io.InputStream.class;
        }
    }
}
