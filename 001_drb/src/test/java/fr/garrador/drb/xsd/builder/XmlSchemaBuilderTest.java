/*
 * Tests XmlSchemaBuilder, which infers an XML Schema from a node tree. The first test runs main on
 * an XML file and compares the printed schema. The file name becomes the root element and type
 * name, nested type names join parent and child with an underscore, and the two b elements give
 * minOccurs and maxOccurs of 2. The second test builds a tree by hand and checks inferred leaf
 * types, the grouping of repeated siblings, list types and the target namespace.
 */
package fr.garrador.drb.xsd.builder;

import static org.junit.Assert.*;

import fr.garrador.drb.DrbDefaultMutableNode;
import fr.garrador.drb.DrbNode;
import fr.garrador.drb.impl.xml.XmlWriter;
import fr.garrador.drb.value.DefaultValueArray;
import fr.garrador.drb.value.Int;
import fr.garrador.drb.value.Value;
import fr.garrador.drb.xsd.XmlSchema;
import fr.garrador.drb.xsd.XsdElement;
import fr.garrador.drb.xsd.XsdListType;
import fr.garrador.drb.xsd.XsdModelGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlSchemaBuilderTest
{
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   @Test
   public void printsSchemaOfFile() throws Exception
   {
      File file = new File(folder.getRoot(), "a.xml");
      Files.writeString(file.toPath(), "<a><b>1</b><b>2</b></a>");
      // System.out is swapped for a buffer so main's output can be compared, and restored in
      // finally so a failure doesn't leave later output going into the buffer.
      PrintStream out = System.out;
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      System.setOut(new PrintStream(buffer, true));
      try
      {
         XmlSchemaBuilder.main(new String[] {file.getPath()});
      }
      finally
      {
         System.setOut(out);
      }
      assertEquals("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n"
         + "   <xs:element name=\"a.xml\" type=\"a.xml\"/>\n"
         + "   <xs:complexType name=\"a.xml\">\n"
         + "      <xs:sequence>\n"
         + "         <xs:element name=\"a\" type=\"a.xml_a\"/>\n"
         + "      </xs:sequence>\n"
         + "   </xs:complexType>\n"
         + "   <xs:complexType name=\"a.xml_a\">\n"
         + "      <xs:sequence>\n"
         + "         <xs:element name=\"b\" type=\"xs:integer\" minOccurs=\"2\" maxOccurs=\"2\"/>\n"
         + "      </xs:sequence>\n"
         + "   </xs:complexType>\n"
         + "</xs:schema>", buffer.toString());
   }

   static void leaf(DrbNode parent, String name, Value value)
   {
      // appendChild returns the node just added, and the value is set on that node.
      parent.appendChild(new DrbDefaultMutableNode(name)).setValue(value);
   }

   @Test
   public void infersLeafTypesAndCountsAdjacentSiblings()
   {
      DrbNode root = new DrbDefaultMutableNode("r");
      root.setNamespaceURI("urn:r");
      // -42 is expected to give integer, 4.5 decimal, the timestamp dateTime, and any other text
      // string.
      String[] texts = {"-42", "4.5", "2020-01-02T03:04:05", "abc", "x", "x", "y", "x"};
      String[] names = {"n", "d", "t", "s", "x", "x", "y", "x"};
      for (int i = 0; i < names.length; i++)
      {
         leaf(root, names[i], new fr.garrador.drb.value.String(texts[i]));
      }
      // A value array of Int elements is expected to give an anonymous list type whose item type
      // is the built-in int.
      leaf(root, "l", new DefaultValueArray(4, new Value[] {new Int(1), new Int(2)}));

      XmlSchema schema = new XmlSchemaBuilder().createSchema(root);
      assertEquals("urn:r", schema.getTargetNamespace());
      XsdModelGroup group = schema.getType("r").getStructure().getComplexContent();
      String text = "";
      for (int i = 0; i < group.getLength(); i++)
      {
         XsdElement child = (XsdElement) group.getParticle(i);
         // The anonymous list type has no name, so the leaf l appends "null".
         text += " " + child.getName() + child.getMaxOccurs() + ":" + child.getType().getName();
      }
      // adjacent siblings of one name make one element with their count; a later one another
      assertEquals(" n1:integer d1:decimal t1:dateTime s1:string x2:string y1:string x1:string l1:null",
         text);
      XsdListType list = (XsdListType) ((XsdElement) group.getParticle(7)).getType();
      // The item type is the default schema's own int type object.
      assertSame(XmlSchema.getDefaultSchema().getType("int"), list.getItemType());
      // global types of the default namespace are written without prefix
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      XmlWriter.writeXML(schema.toNode(), out);
      // urn:r is declared as the default namespace, so the root element refers to its type as
      // plain r.
      assertTrue(out.toString().contains(" xmlns=\"urn:r\">\n   <xs:element name=\"r\" type=\"r\"/>"));
   }
}
