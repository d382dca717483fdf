package fr.garrador.drb.impl.xml;

import fr.garrador.drb.DrbNode;
import fr.garrador.drb.impl.DrbNodeImpl;

import java.io.InputStream;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.ext.DefaultHandler2;

/**
 * An XML document read with the JDK's SAX parser from the input stream of a node, for documents
 * too large for DOM. It builds the same tree as XmlDocument.
 */
public class SaxDocument extends DefaultHandler2
{
   private static Logger logger = Logger.getLogger(SaxDocument.class);

   /** The node holding the document, parent of the root element */
   private DrbNode base;

   /** The root element, null until read */
   private XmlNode root = null;

   /** The element being read, null outside the root element */
   private XmlNode current = null;

   /** The text read since the last markup */
   private StringBuilder text = new StringBuilder();

   /** Makes the DOM comments and processing instructions that the content holds as XmlItem */
   private Document items;

   /**
    * Parses the input stream of the base node. A problem is logged and leaves no root element.
    * @param base the node holding the document, a DrbNodeImpl giving an InputStream
    */
   public SaxDocument(DrbNode base)
   {
      this.base = base;
      try
      {
         items = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
         SAXParserFactory factory = SAXParserFactory.newInstance();
         factory.setNamespaceAware(true);
         // report the xmlns declarations as attributes of the xmlns namespace, as DOM does
         factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
         factory.setFeature("http://xml.org/sax/features/xmlns-uris", true);
         SAXParser parser = factory.newSAXParser();
         // DefaultHandler2 is also a LexicalHandler. Registering it here is what makes comment()
         // get called.
         parser.setProperty("http://xml.org/sax/properties/lexical-handler", this);
         InputStream stream = (InputStream) ((DrbNodeImpl) base).getImpl(InputStream.class);
         try
         {
            parser.parse(stream, this);
         }
         finally
         {
            // The stream is closed even when parsing throws.
            stream.close();
         }
      }
      catch (Exception e)
      {
         logger.error("Problem occurred while parsing " + ((base == null)? null : base.getPath()) + ". " + e);
         // A failed parse may have built part of the tree already; that tree is dropped so callers
         // see no root at all.
         root = null;
      }
   }

   /**
    * The root element of the document, null when it could not be read.
    */
   public DrbNode getFirstChild()
   {
      return root;
   }

   public void startElement(String uri, String local_name, String qname, final Attributes attributes)
   {
      flushText();
      // An empty URI means no namespace, which is stored as null as DOM does. The root element's
      // parent is the base node.
      XmlNode node = new XmlNode(local_name, uri.equals("")? null : uri, (current == null)? base : current);
      // in the order of their qualified names, as the DOM parser gives them
      Integer[] order = new Integer[attributes.getLength()];
      for (int i = 0; i < order.length; i++)
         order[i] = i;
      // For example, "b" and "a:x" come out as "a:x", then "b".
      Arrays.sort(order, (a, b) -> attributes.getQName(a).compareTo(attributes.getQName(b)));
      for (int i : order)
         node.addAttribute(attributes.getLocalName(i), attributes.getURI(i).equals("")? null : attributes.getURI(i), attributes.getValue(i));
      if (current == null)
         root = node;
      else
         current.appendChild(node);
      current = node;
   }

   public void endElement(String uri, String local_name, String qname)
   {
      // Text before the end tag has to be added before end(), or it would not count toward the
      // element's value.
      flushText();
      current.end();
      // Leaving the root sets current to null, so comments and processing instructions after it
      // are ignored.
      current = (current == root)? null : (XmlNode) current.getParent();
   }

   public void characters(char[] ch, int start, int length)
   {
      // The parser may split one text run into several calls. The pieces are joined here until the
      // next markup.
      text.append(ch, start, length);
   }

   public void comment(char[] ch, int start, int length)
   {
      // comments outside the root element (prolog, DTD) are not kept, as with DOM
      if (current != null)
      {
         flushText();
         current.addItem(items.createComment(new String(ch, start, length)));
      }
   }

   public void processingInstruction(String target, String data)
   {
      if (current != null)
      {
         flushText();
         current.addItem(items.createProcessingInstruction(target, data));
      }
   }

   /**
    * Gives the text read since the last markup to the current element.
    */
   private void flushText()
   {
      if (text.length() > 0)
      {
         current.addText(text.toString());
         text.setLength(0);
      }
   }
}
