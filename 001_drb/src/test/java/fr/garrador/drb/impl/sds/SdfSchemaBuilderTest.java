/*
 * Runs SdfSchemaBuilder.main on an XML file and checks the schema it prints on standard output:
 * the sdf prefix is declared next to xs, the root element a has a type of its own name, and its
 * text child b becomes an xs:string.
 */
package fr.garrador.drb.impl.sds;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SdfSchemaBuilderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A plain XML file gives the schema of XmlSchemaBuilder, with the sdf prefix declared. */
    @Test
    public void printsSchemaOfXmlFile() throws Exception {
        File file = new File(folder.getRoot(), "a.xml");
        Files.writeString(file.toPath(), "<a><b>x</b></a>");
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            // Appending /a to the path addresses element a inside the file node.
            SdfSchemaBuilder.main(new String[] {file.getPath() + "/a"});
        } finally {
            System.setOut(out);
        }
        String xml = buffer.toString();
        assertTrue(xml.startsWith("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:sdf=\""
            + AbstractBlock.SDF_NAMESPACE + "\">\n   <xs:element name=\"a\" type=\"a\"/>"));
        assertTrue(xml.contains("<xs:element name=\"b\" type=\"xs:string\"/>"));
    }
}
