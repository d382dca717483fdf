package fr.garrador.drb.impl.xml;

import fr.garrador.drb.DrbAttributeList;
import fr.garrador.drb.DrbDefaultAttribute;
import fr.garrador.drb.DrbDefaultAttributeList;
import fr.garrador.drb.DrbDefaultMutableNode;
import fr.garrador.drb.DrbDefaultSequence;
import fr.garrador.drb.DrbNode;
import fr.garrador.drb.DrbSequence;
import fr.garrador.drb.impl.DrbNodeImpl;
import fr.garrador.drb.xsd.Namespace;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * An XML element read into memory, from a DOM element (XmlDocument) or from SAX events
 * (SaxDocument): local name, namespace URI, attributes (the xmlns declarations included), element
 * children, value (the text of an element without element children) and content (element
 * children, text values, comments and processing instructions in document order).
 */
public class XmlNode extends DrbDefaultMutableNode implements DrbNodeImpl
{
   /** The namespace of the xmlns declarations */
   static final String XMLNS_URI = "http://www.w3.org/2000/xmlns/";

   /** The DOM element read, null for an element read through SAX */
   private Element element = null;

   /** The children, text values, comments and processing instructions in document order */
   private DrbDefaultSequence content = new DrbDefaultSequence();

   /** The text of the element while it is read, null once read */
   private StringBuilder text = new StringBuilder();

   /**
    * Builds an element whose attributes and content are then added while it is read.
    * @param namespace_uri the namespace URI, null for none
    * @param parent the parent element, or the node holding the document for the root element
    */
   XmlNode(String local_name, String namespace_uri, DrbNode parent)
   {
      super(local_name, parent, 0, null, null);
      setNamespaceURI(namespace_uri);
   }

   /**
    * Reads the DOM element and its descendants.
    */
   XmlNode(Element element, DrbNode parent)
   {
      this(element.getLocalName(), element.getNamespaceURI(), parent);
      // The element is set after this(...) runs; until then getImpl still returns null.
      this.element = element;

      NamedNodeMap attributes = element.getAttributes();
      for (int i = 0; i < attributes.getLength(); i++)
      {
         Node attribute = attributes.item(i);
         // With a namespace-aware parser, the xmlns declarations are also listed here as
         // attributes in the xmlns namespace.
         addAttribute(attribute.getLocalName(), attribute.getNamespaceURI(), attribute.getNodeValue());
      }
      for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
      {
         switch (child.getNodeType())
         {
            case Node.ELEMENT_NODE:
               appendChild(new XmlNode((Element) child, this));
               break;
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
               addText(child.getNodeValue());
               break;
            case Node.COMMENT_NODE:
            case Node.PROCESSING_INSTRUCTION_NODE:
               addItem(child);
               break;
         }
      }
      // This runs after the children have been read, so end() can see whether any element children
      // exist.
      end();
   }

   /**
    * Adds an attribute. The declaration of the default namespace (xmlns="...") gets a null name,
    * the prefix it declares: XmlWriter binds the name of each xmlns attribute as a prefix, and
    * "xmlns" would rebind the xmlns prefix itself.
    */
   void addAttribute(String local_name, String namespace_uri, String value)
   {
      if (getAttributes() == null)
         setAttributes(new DrbDefaultAttributeList());
      // For example, xmlns="urn:a" gets a null name, and xmlns:p="urn:b" keeps the name "p".
      if (XMLNS_URI.equals(namespace_uri) && "xmlns".equals(local_name))
         local_name = null;
      DrbDefaultAttribute attribute = new DrbDefaultAttribute(local_name, new fr.garrador.drb.value.String(value), this);
      attribute.setNamespaceURI(namespace_uri);
      ((DrbDefaultAttributeList) getAttributes()).add(attribute);
   }

   /**
    * Adds text to the element; blank text between elements is layout and is left out of the
    * content.
    */
   void addText(String text)
   {
      this.text.append(text);
      // Blank text still goes into the element's text. A leaf holding only "  " gets "  " as its
      // value.
      if (text.trim().length() > 0)
         content.addItem(new fr.garrador.drb.value.String(text));
   }

   /**
    * Adds a DOM comment or processing instruction to the content. DOM gives no local name to a
    * processing instruction, so its item is named after its target, which XmlWriter prints.
    */
   void addItem(final Node node)
   {
      if (node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)
      {
         content.addItem(new XmlItem(node)
         {
            // An anonymous subclass, so that getName returns the target, such as "xml-stylesheet".
            public String getName()
            { return node.getNodeName(); }
         });
      }
      else
         content.addItem(new XmlItem(node));
   }

   /**
    * Ends the reading of the element: without element children, its text is its value.
    */
   void end()
   {
      // An element with element children gets no value; its text is found only in the content.
      if (!hasChild() && (text.length() > 0))
         setValue(new fr.garrador.drb.value.String(text.toString()));
      // After this, addText must not be called on the element, because text is null.
      text = null;
   }

   /**
    * Appends the child to the children and to the content.
    */
   public DrbNode appendChild(DrbNode node)
   {
      super.appendChild(node);
      // The child is also added to the content, so children keep their place among text, comments
      // and processing instructions.
      content.addItem(node);
      return node;
   }

   public DrbSequence getContent()
   {
      return content;
   }

   /**
    * The namespaces the element declares, from its xmlns attributes; null when it declares none.
    */
   public Namespace getNamespaceBindings()
   {
      Namespace bindings = null;
      DrbAttributeList attributes = getAttributes();
      for (int i = 0; (attributes != null) && (i < attributes.getLength()); i++)
      {
         if (XMLNS_URI.equals(attributes.item(i).getNamespaceURI()))
         {
            if (bindings == null)
               bindings = new Namespace();
            // The default namespace is bound under a null name, as addAttribute gives it.
            bindings.bind(attributes.item(i).getName(), attributes.item(i).getValue().toString());
         }
      }
      return bindings;
   }

   /**
    * Gives the DOM element, for an element read through DOM.
    */
   public Object getImpl(Class impl)
   {
      // An element read through SAX has a null element, and isInstance(null) is false. So it never
      // gives an implementation.
      return impl.isInstance(element)? element : null;
   }

   public boolean hasImpl(Class impl)
   {
      return impl.isInstance(element);
   }

   /**
    * Escapes an attribute value.
    * @see XmlString#encode(String)
    */
   public static String toXML(String value)
   {
      return XmlString.encode(value);
   }
}
