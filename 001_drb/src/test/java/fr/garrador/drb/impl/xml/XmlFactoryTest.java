/*
 * Checks XmlFactory reading and writing: a file opened by URL and put back, and a document read
 * once as DOM and once, with the size limit set to zero, through SAX, with both trees printing the
 * same XML.
 */
package fr.garrador.drb.impl.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import fr.garrador.drb.DrbFactory;
import fr.garrador.drb.DrbNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

public class XmlFactoryTest
{
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   static String xml(DrbNode node)
   {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      XmlFactory.writeXML(node, buffer);
      return buffer.toString();
   }

   @Test
   public void opensAndPuts() throws Exception
   {
      File in = folder.newFile("in.xml");
      Files.writeString(in.toPath(), "<a><b>1</b></a>");
      DrbNode root = new XmlFactory().open(in.toURI().toURL());
      // The root element sits under the node of its file, so its path is the file path plus /a.
      assertEquals(in.getPath() + "/a", root.getPath());
      File out = new File(folder.getRoot(), "out.xml");
      new XmlFactory().put(root, out.toURI().toURL());
      // put writes with three-space indentation and no prolog.
      assertEquals("<a>\n   <b>1</b>\n</a>", Files.readString(out.toPath()));
   }

   @Test
   public void readsLargeDocumentsThroughSax() throws Exception
   {
      File in = folder.newFile("in.xml");
      Files.writeString(in.toPath(), "<r xmlns=\"urn:d\" xmlns:p=\"urn:p\" z=\"1\" a=\"2\">\n"
            + " <p:c>x <![CDATA[<y>]]> z</p:c><!--c--><?t d?>\n mixed<e/>text\n</r>");
      DrbNode base = DrbFactory.open(in.getPath());
      XmlNode dom = (XmlNode) new XmlFactory().open(base);
      // The limit is static and shared, so the finally block puts it back to 1000000 for later
      // tests.
      XmlFactory.MAXIMUM_DOM_SIZE = 0;
      try
      {
         XmlNode sax = (XmlNode) new XmlFactory().open(base);
         // The SAX tree has no DOM Element behind it.
         assertNull(sax.getImpl(Element.class));
         assertNotNull(dom.getImpl(Element.class));
         assertEquals(xml(dom), xml(sax));
         assertEquals(base, sax.getParent());
         assertEquals(in.getPath() + "/r/e", sax.getNamedChild("e", 1).getPath());
      }
      finally
      {
         XmlFactory.MAXIMUM_DOM_SIZE = 1000000;
      }
   }
}
