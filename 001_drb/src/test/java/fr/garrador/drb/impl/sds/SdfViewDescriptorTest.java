/*
 * Opens a schema through XsdFactory and builds an SdfViewDescriptor from its root element. It then
 * checks the query, target and base type read from the sdf:view annotation, and the tree that
 * print writes to standard output.
 */
package fr.garrador.drb.impl.sds;

import static org.junit.Assert.assertEquals;

import fr.garrador.drb.DrbFactory;
import fr.garrador.drb.xsd.XsdFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SdfViewDescriptorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The view's appinfo sets query, target and base; print shows the children of the view. */
    @Test
    public void printsChildrenOfView() throws Exception {
        File file = new File(folder.getRoot(), "v.xsd");
        // The view sets base xs:int and a self-target query a/b, and the element's content nests y
        // with its own child z.
        Files.writeString(file.toPath(), "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'"
            + " xmlns:sdf='" + AbstractBlock.SDF_NAMESPACE + "'><xs:element name='top'>"
            + "<xs:annotation><xs:appinfo><sdf:view base='xs:int'><sdf:query target='self'>a/b"
            + "</sdf:query></sdf:view></xs:appinfo></xs:annotation><xs:complexType><xs:sequence>"
            + "<xs:element name='x' type='xs:int'/><xs:element name='y'><xs:complexType><xs:sequence>"
            + "<xs:element name='z' type='xs:string'/></xs:sequence></xs:complexType></xs:element>"
            + "</xs:sequence></xs:complexType></xs:element></xs:schema>");
        SdfViewDescriptor view = new SdfViewDescriptor(
            new XsdFactory().open(DrbFactory.open(file.getPath())).getDefaultRootElement());
        assertEquals("a/b", view.query);
        assertEquals(SdfViewDescriptor.SELF_TARGET, view.target);
        // The base type's name comes without the xs prefix.
        assertEquals("int", view.baseType.getName());

        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            view.print("> ");
        } finally {
            System.setOut(out);
        }
        // Each line starts with the given prefix, then three spaces per level of depth: top at 0,
        // x and y at 1, z at 2.
        assertEquals("> top\n>    x\n>    y\n>       z\n", buffer.toString());
    }
}
