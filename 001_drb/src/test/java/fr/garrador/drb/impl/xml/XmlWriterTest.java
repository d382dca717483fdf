/*
 * Checks the XML that XmlWriter prints, mostly through its main, with standard output captured by
 * print and input files written by file. The same document is printed through --xml and through
 * --sax, and the two must match. Other options add a prolog or drop comments or attributes. One
 * test calls writeXML directly on a hand-built node with a namespace context.
 */
package fr.garrador.drb.impl.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.garrador.drb.DrbDefaultAttribute;
import fr.garrador.drb.DrbDefaultAttributeList;
import fr.garrador.drb.DrbDefaultMutableNode;
import fr.garrador.drb.xsd.Namespace;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlWriterTest
{
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   /** The standard output of XmlWriter's main */
   static String print(String... args)
   {
      PrintStream out = System.out;
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      System.setOut(new PrintStream(buffer, true));
      try
      {
         XmlWriter.main(args);
      }
      finally
      {
         System.setOut(out);
      }
      return buffer.toString();
   }

   String file(String xml) throws Exception
   {
      File file = folder.newFile();
      Files.writeString(file.toPath(), xml);
      return file.getPath();
   }

   @Test
   public void printsDocument() throws Exception
   {
      String path = file("<a k=\"1 &lt; 2\">\n  <b>x &amp; y</b>\n  <c/>\n</a>");
      // Indentation becomes three spaces, and text holding & comes out as CDATA while the
      // attribute keeps &lt;.
      String xml = "<a k=\"1 &lt; 2\">\n   <b><![CDATA[x & y]]></b>\n   <c/>\n</a>";
      assertEquals(xml, print("--xml", path));
      assertEquals(xml, print("--sax", path));
      // without --xml, the file node holds the document
      String name = new File(path).getName();
      // The file's own node is printed around the document, which is indented one level further.
      assertEquals("<" + name + ">\n" + xml.replaceAll("(?m)^", "   ") + "\n</" + name + ">", print(path));
      // --dump prints node details, including the local name line.
      assertTrue(print("--xml", "--dump", path).contains("  local name=[b]\n"));
   }

   @Test
   public void printsNamespacesBack() throws Exception
   {
      String path = file("<r xmlns=\"urn:d\" xmlns:p=\"urn:p\"><p:c p:at=\"2\"><d/></p:c>"
            + "<e xmlns=\"\"/><q:f xmlns:q=\"urn:q\"/></r>");
      // The p declaration is printed before the default one, and e keeps xmlns="" to leave the
      // default namespace.
      String xml = "<r xmlns:p=\"urn:p\" xmlns=\"urn:d\">\n   <p:c p:at=\"2\">\n      <d/>\n   </p:c>\n"
            + "   <e xmlns=\"\"/>\n   <q:f xmlns:q=\"urn:q\"/>\n</r>";
      assertEquals(xml, print("--xml", path));
      assertEquals(xml, print("--sax", path));
   }

   @Test
   public void printsAttributesWithoutValueOrInTheDefaultNamespace()
   {
      DrbDefaultMutableNode node = new DrbDefaultMutableNode("a");
      node.setNamespaceURI("urn:d");
      DrbDefaultAttribute k =
            new DrbDefaultAttribute("k", new fr.garrador.drb.value.String("1"), node);
      k.setNamespaceURI("urn:d");
      DrbDefaultAttributeList attributes = new DrbDefaultAttributeList();
      attributes.add(k);
      attributes.add(new DrbDefaultAttribute("n", null, node));
      node.setAttributes(attributes);
      Namespace namespace = new Namespace();
      namespace.bind("", "urn:d");
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      XmlWriter.writeXML(node, buffer, new XmlWriter.Context(namespace, "urn:d"), false);
      // k is in the bound default namespace, so it needs no prefix; n has no value and prints as
      // an empty string.
      assertEquals("<a k=\"1\" n=\"\"/>", buffer.toString());
   }

   @Test
   public void printsCommentsAndInstructionsUnlessFiltered() throws Exception
   {
      String path = file("<?xml version=\"1.0\"?><!--out--><a k=\"v\"><?t d?><!--c--><b/></a>");
      // The XML declaration and the comment before the root are not printed, and a blank line
      // follows the instruction.
      assertEquals("<a k=\"v\">\n   <?t d?>\n\n   <!--c-->\n   <b/>\n</a>", print("--xml", path));
      assertEquals(print("--xml", path), print("--sax", path));
      assertEquals("<a k=\"v\">\n   <?t d?>\n   <b/>\n</a>", print("--xml", "--no-comment", path));
      // --prolog adds a UTF-8 declaration and a blank line, and --no-attribute drops k.
      assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n<a>\n   <?t d?>\n   <b/>\n</a>",
            print("--prolog", "--xml", "--no-attribute", "--no-comment", path));
   }
}
