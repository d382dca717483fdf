package fr.garrador.drb.impl.xml;

import fr.garrador.drb.DrbNode;
import fr.garrador.drb.impl.DrbNodeImpl;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * An XML document read with the JDK's namespace-aware DOM parser from the input stream of a node.
 */
public class XmlDocument
{
   /** The root element */
   private XmlNode root;

   /**
    * Parses the input stream of the base node; CDATA sections are read as text.
    * @param base the node holding the document, a DrbNodeImpl giving an InputStream; it is the
    * parent of the root element
    * @throws Exception when the stream cannot be read or parsed
    */
   public XmlDocument(DrbNode base) throws Exception
   {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      // Coalescing merges CDATA sections into the text around them, so an element's text reaches
      // XmlNode as one run.
      factory.setCoalescing(true);
      // A base node that is not a DrbNodeImpl fails here with a ClassCastException, which the
      // constructor passes on to the caller.
      InputStream stream = (InputStream) ((DrbNodeImpl) base).getImpl(InputStream.class);
      try
      {
         root = new XmlNode(factory.newDocumentBuilder().parse(stream).getDocumentElement(), base);
      }
      finally
      {
         // The stream is closed even when parsing fails.
         stream.close();
      }
   }

   /**
    * The root element of the document.
    */
   public DrbNode getFirstChild()
   {
      return root;
   }
}
