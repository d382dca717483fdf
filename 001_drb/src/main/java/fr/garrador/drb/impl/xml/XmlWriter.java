package fr.garrador.drb.impl.xml;

import fr.garrador.drb.DrbAbstractNode;
import fr.garrador.drb.DrbAttribute;
import fr.garrador.drb.DrbAttributeList;
import fr.garrador.drb.DrbDefaultSequence;
import fr.garrador.drb.DrbFactory;
import fr.garrador.drb.DrbItem;
import fr.garrador.drb.DrbNode;
import fr.garrador.drb.DrbSequence;
import fr.garrador.drb.impl.DrbNodeImpl;
import fr.garrador.drb.value.Value;
import fr.garrador.drb.xsd.Namespace;
import fr.garrador.drb.xsd.XsdAtomicType;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.apache.log4j.Logger;

/**
 * This class is used to write a DrbNode to a stream in XML format.
 * 
 */
public class XmlWriter {
   
   /** local class logger    . */
   private static Logger logger = Logger.getLogger(XmlFactory.class);
   
   /** Show all nodes filter.                  */
   public static final int SHOW_ALL                    = 0xffffff;
   /** Attribute node filter (attribute flag). */
   public static final int SHOW_ATTRIBUTE              = (1 << 0);
   /** Comment node filter (comment flag).     */
   public static final int SHOW_COMMENT                = (1 << 1);
   /** Processing instruction node filter (processing instruction flag). */              
   public static final int SHOW_PROCESSING_INSTRUCTION = (1 << 2);
   /** Notation node filter (notation flag).   */
   public static final int SHOW_NOTATION               = (1 << 3);

   /**
    * XML print stream.
    * */
   class XmlStream extends PrintWriter {
      /** XML encoding.                    */
      String encoding;
      
      /**
       * Default constructor.
       * @param out      the stream to link to.
       * @param encoding the XML encoding to use.
       * 
       * @throws UnsupportedEncodingException if the specified encoding is not
       * supported.
       */
      XmlStream(final Writer out, final String encoding)
                 throws UnsupportedEncodingException {
         super(new BufferedWriter(out, 65536), true);
         // This name is only printed in the prolog. With the Writer constructor it is not checked
         // against the charset the Writer actually uses.
         this.encoding = encoding;
      }
      
      /**
       * Default constructor.
       * @param out the stream to link to.
       * 
       * @throws UnsupportedEncodingException if the "UTF-8" encoding is not
       * supported.
       */
      XmlStream(final OutputStream out)
            throws UnsupportedEncodingException {
         // Every OutputStream-based writer here uses UTF-8, and that is also the name written in
         // the prolog.
         this(out, "UTF-8");
      }
      
      /**
       * Default constructor.
       * @param out          the stream to link to.
       * @param encoding     the XML encoding to use.
       * 
       * @throws UnsupportedEncodingException if the specified encoding is not
       * supported.
       */
      XmlStream(final OutputStream out, final String encoding)
            throws UnsupportedEncodingException {
         this(new OutputStreamWriter(out, encoding), encoding);
      }
      
      /**
       * Writes a newline to the output stream.
       */
      public void println() {
         // This writes '\n' directly instead of calling super.println(), so the line separator is
         // the same on every platform. It also means the autoflush set in the constructor never
         // fires, and output reaches the target only through flush().
         super.write('\n');
      }
      
      /**
       * Writes a String to the output stream, followed by a newline.
       * @param s the String to write to the output stream.
       */
      public void println(final String s) {
         super.print(s);
         super.write('\n');
      }
   }
   
   /**
    * Xml context class.
    * <br>This internal class describes a context object used by the
    * <code>XmlWriter</code> write nodes methods. Context stores the namespace
    * binding for prefixes, the the blank space for identation and the filter
    * flags. These last define the nodes that will be saved.
    * 
    * @see XmlWriter
    */
   public static class Context implements Cloneable {
      /** Indentation for the node.                           */
      private int indent;
      
      /** Node type filter flags.                             */
      private int filter = XmlWriter.SHOW_ALL;
      
      /** Flag to warn the writer that space is important.    */
      protected boolean preserveSpace = true;
      
      /** Namespace context.                                  */
      private Namespace namespace;
      
      /** Default element namespace URI context.              */
      private String defaultElementNamespaceURI = null;
      
      /**
       * Builds a new context.
       * Initializes the namespace with 'xml', 'xmlns', 'xs' and 'xsi'.
       */
      public Context() {
         super();
         
         namespace = new Namespace();
         namespace.bind("xml", "http://www.w3.org/XML/1998/namespace");
         namespace.bind("xmlns", "http://www.w3.org/2000/xmlns/");
         namespace.bind("xs", "http://www.w3.org/2001/XMLSchema");
         namespace.bind("xsi", "http://www.w3.org/2001/XMLSchema-instance");
      }

      /**
       * Builds a new context with a namespace.
       * Initializes the namespace with 'xml', 'xmlns', 'xs' and 'xsi'.
       */
      public Context(final Namespace namespace, String default_namespace_uri) {
         super();
         
         // The given namespace is cloned, so binding the four standard prefixes leaves the
         // caller's object unchanged. A null namespace throws NullPointerException here.
         Namespace  new_namespace = namespace.cloneNamespace();
         new_namespace.bind("xml", "http://www.w3.org/XML/1998/namespace");
         new_namespace.bind("xmlns", "http://www.w3.org/2000/xmlns/");
         new_namespace.bind("xs", "http://www.w3.org/2001/XMLSchema");
         new_namespace.bind("xsi", "http://www.w3.org/2001/XMLSchema-instance");
         this.namespace = new_namespace;

         defaultElementNamespaceURI = default_namespace_uri;
      }

      /**
       * Clones the object, including it's namespace context.
       */
      public Context cloneContext() {
         try {
            // super.clone() copies indent, filter, preserveSpace and the default URI. The
            // namespace is cloned again so that bindings a child adds do not reach its parent.
            // Context is Cloneable, so the null return is not reached.
            Context clone_context = (Context) super.clone();
            clone_context.setNamespace(namespace.cloneNamespace());
            return clone_context;
         } catch (CloneNotSupportedException clone_exception) {
            logger.error("XmlWriter.Context.clone() : not supported.");
         }
         
         return null;
      }

      /**
       * Returns the <code>indent</code> attribute.
       *
       * @return the <code>indent</code> attribute.
       */
      public final int getIndent() {
         return indent;
      }

      /**
       * Sets the <code>indent</code> attribute.
       *
       * @param indent the new value.
       */
      public final void setIndent(int indent) {
         this.indent = indent;
      }

      /**
       * Sets the <code>preserveSpace</code> attribute.
       *
       * @param preserve_space the new value.
       */
      public final void setPreserveSpace(boolean preserve_space) {
         this.preserveSpace = preserve_space;
      }

      /**
       * Returns the <code>filter</code> attribute.
       *
       * @return the <code>filter</code> attribute.
       */
      public final int getFilter() {
         return filter;
      }

      /**
       * Sets the <code>filter</code> attribute.
       *
       * @param filter the new value.
       */
      public final void setFilter(final int filter) {
         this.filter = filter;
      }
      
      /**
       * Returns the <code>namespace</code> attribute.
       *
       * @return the <code>namespace</code> attribute.
       */
      public final Namespace getNamespace() {
         return namespace;
      }

      /**
       * Sets the <code>namespace</code> attribute.
       *
       * @param namespace the new value.
       */
      public final void setNamespace(final Namespace namespace) {
         Namespace new_namespace;
         // A null namespace becomes an empty one, without the standard prefixes that the
         // constructors bind.
         if (namespace == null) {
            new_namespace = new Namespace();
         } else {
            new_namespace = namespace;
         }
         this.namespace = new_namespace;
      }
      
      /**
       * Returns the defaultNamespaceURI attribute.
       * @return the defaultNamespaceURI value.
       */
      public final String getDefaultElementNamespaceURI() {
         return defaultElementNamespaceURI;
      }

      /**
       * Sets the defaultNamespaceURI attribute.
       * @param namespace_uri the new value.
       */
      public final void setDefaultElementNamespaceURI(
         final String namespace_uri) {
         defaultElementNamespaceURI = namespace_uri;
      }
   };

   /** XML stream to write to. */
   private XmlStream stream;

   /**
    * Builds an XML writer to the given output stream.
    * 
    * @param file the output stream to store the XML.
    */
   public XmlWriter(final OutputStream file) {
      super();
      try {
         stream = new XmlStream(file);
      } catch (UnsupportedEncodingException e) {
         throw new UnsupportedOperationException(e.getMessage());
      }
   }
   
   /**
    * Builds an XML writer to the given writer.
    * 
    * @param file the writer to store the XML document to.
    * @param encoding the encoding to use to write the XML document.
    */
   public XmlWriter(final Writer file, final String encoding) {
      super();
      try {
         stream = new XmlStream(file, encoding);
      } catch (UnsupportedEncodingException e) {
         throw new UnsupportedOperationException(e.getMessage());
      }
   }
   
   /**
    * Builds an XML writer using a DrbNode to determine the destination stream.
    * <p>The DRB node must be implemented over a base implementation. Indeed, it
    * uses this later to retrieve a <code>java.io.OutputStream</code> impl for
    * writing the XML data.</p>
    * 
    * @param node DRB node implemented over a base implementation that will 
    * determine the way to find a destination stream.
    * 
    * @throw NullPointerException if no output stream may be retrieved from the
    *        given node.
    * @throw UnsupportedOperationException if the UTF-8 encoding is not
    * supported.
    */
   public XmlWriter(final DrbNode node) {
      super();
      DrbNodeImpl baseImpl;
      
      // A null node, or one that is not a DrbNodeImpl, leaves the stream null, and this writer
      // then cannot save.
      if (node == null || !(node instanceof DrbNodeImpl)) {
         return;
      }
      
      // get the base implementation
      baseImpl = (DrbNodeImpl)node;
      
      // get the output stream
      OutputStream file = (OutputStream) baseImpl.getImpl(OutputStream.class);
      if (file == null) {
         throw new NullPointerException("Cannot retrieve an output stream" +
               " for writing XML.");
      }
      
      // creates the output stream
      try {
         stream = new XmlStream(file);
      } catch (UnsupportedEncodingException e) {
         // this case can never happen, UTF-8 is always supported
         throw new UnsupportedOperationException(e.getMessage());
      }
   }
   
   /**
    * Saves the node to the given output stream in UTF-8 encoding.
    * @param node the node to save.
    * @param file the output stream to store the XML.
    */
   public static void writeXML(final DrbNode node,
                               final OutputStream file) {
      new XmlWriter(file).save(node);
   }
   
   /**
    * Saves the node to the given output stream with te given context.
    * @param node   the node to save.
    * @param file   the output stream to store the XML.
    * @param context the context to use to print the node.
    * @param prolog   <code>true</code> to print the XML prologue.
    */
   public static void writeXML(final DrbNode node,
                               final OutputStream file,
                               final XmlWriter.Context context,
                               final boolean prolog) {
      new XmlWriter(file).save(node, context, prolog);
   }
   
   /**
    * Saves the node to the XML writer stream, with a default context and
    * without prologue.
    * @param node the node to save.
    */
   public void save(final DrbNode node) {
      save(node, new XmlWriter.Context(), false);
   }
   
   /**
    * Saves the node to the XML writer stream.
    * @param node the node to save.
    * @param context the context to use to print the node.
    * @param prolog   <code>true</code> to print the XML prologue.
    */
   public void save(final DrbNode node,
                    XmlWriter.Context context,
                    final boolean prolog) {
      // save XML header
      if (prolog) {
         // The prolog names the stream encoding and is followed by an empty line.
         stream.println("<?xml version=\"1.0\" encoding=\"" + stream.encoding + "\"?>");
         stream.println();
      }
      if (context == null) {
         context = new XmlWriter.Context();
      }
      
      // save XML nodes, on a clone so that the caller's context keeps its bindings
      writeNode(node, context.cloneContext());
      // This flush is required because the overridden println methods never trigger autoflush, and
      // the 64 KB buffer would otherwise keep the tail of the document.
      stream.flush();
   }

   /**
    * Writes a node to the stream.
    * @param node     the node to write.
    * @param context the context to use to print the node.
    */
   private void writeNode(final DrbNode node, XmlWriter.Context context) {
      if (node == null || context == null) {
         logger.error("XmlWriter.writeNode() : Invalid parameter.");
         return;
      }

      DrbAttributeList attributes = node.getAttributes();
      Namespace declared_namespace = null;
      // This namespace is changed below. Every call works on a clone of the context, so the
      // Context given to save keeps its bindings.
      Namespace namespace = context.getNamespace();
      int indent = context.getIndent();
      int filter = context.getFilter();
      
      // set bindings from properties
      if (node instanceof DrbAbstractNode) {
         declared_namespace =
            ((DrbAbstractNode) node).getNamespaceBindings();
         namespace.addNamespaces(declared_namespace);
      }
      
      // create an empty namespace object for attributes
      if (declared_namespace == null) {
         declared_namespace = new Namespace();
      }
      
      // clean the local namespace from attributes
      if (attributes != null) {
         // Attributes in the xmlns namespace bind their prefix in the context and are removed from
         // the declared set. Each such declaration is then printed once, by the attribute loop
         // below, and not again by the prefix loop.
         for (int iattr = 0; iattr < attributes.getLength(); iattr++) {
            String attr_name =
               attributes.item(iattr).getName();
            String attr_uri =
               attributes.item(iattr).getNamespaceURI();
            Value attr_value =
               attributes.item(iattr).getValue();
            
            // add namespace binding
            if (attr_value != null &&
                  "http://www.w3.org/2000/xmlns/".equals(attr_uri)) {
               namespace.bind(attr_name, attr_value.toString());
               declared_namespace.unbind(attr_name);
            }
         }
      }

      // indent the node
      for (int i = 0; i < context.getIndent(); i++) {
         stream.print(" ");
      }

      // print element name
      stream.print("<");
      String node_fullname = node.getName();
      String node_uri      = node.getNamespaceURI();
      String node_prefix   = namespace.resolvePrefix(node_uri);
      // An empty prefix means the default namespace, so the name stays unprefixed. An empty URI is
      // treated as no namespace in the xmlns checks below.
      if ("".equals(node_prefix)) {
         node_prefix = null;
      } 
      if ("".equals(node_uri)) {
         node_uri = null;
      } 
      
      if (node_prefix != null) {
         node_fullname = node_prefix + ":" + node_fullname;
      }
      
      // The null check is on the local name, so a nameless node prints as "unnamed" even if a
      // prefix was resolved.
      if (node.getName() != null) {
         stream.print(node_fullname);
      } else {
         stream.print("unnamed");
      }

      // print element attributes
      if ((attributes != null) &&
            ((filter & SHOW_ATTRIBUTE) != 0)) {
         for (int iattr = 0; iattr < attributes.getLength(); iattr++) {
            String attribute_name =
               attributes.item(iattr).getName();
            
            // check for errors
            if (attribute_name == null || attribute_name.equals("xmlns")) {
               continue;
            }
            
            String attr_name =
               attributes.item(iattr).getName();
            String attr_uri =
               attributes.item(iattr).getNamespaceURI();            
            String attr_prefix =
               namespace.resolvePrefix(attr_uri);
            Value attr_value =
               attributes.item(iattr).getValue();
            String attr_string = "";
            if (attr_value != null) {
               attr_string = XmlNode.toXML(attr_value.toString());
            }
            
            // As for the element name, an empty prefix leaves the name unprefixed.
            if (attr_prefix != null && !attr_prefix.equals("")) {
               attr_name = attr_prefix + ":" + attr_name;
            }
            stream.print(" " + attr_name + "=\"" + attr_string + "\"");
         }
      }

      // print declared namespace prefixes
      boolean default_namespace_written = false;
      String default_namespace =
         context.getDefaultElementNamespaceURI();
      String prefixes[] =
         declared_namespace.getDeclaredPrefixes();
      // Only prefixes still resolvable in the merged namespace are printed. "xml" and "xmlns" are
      // reserved and never declared, and "" is the default, which is handled below.
      for (int i = 0; i < prefixes.length; i++) {
         String attr_string =
            namespace.resolveNamespace(prefixes[i]);
         if (attr_string != null &&
               !prefixes[i].equals("") &&
               !prefixes[i].equals("xml") &&
               !prefixes[i].equals("xmlns")) {
            stream.print(" xmlns:" + prefixes[i] + "=\"" + attr_string + "\"");
         }
      }
      
      // print namespace for new node
      if (node_prefix == null &&
            node_uri != default_namespace &&
            (node_uri == null ||
                  !node_uri.equals(default_namespace))) {
         if (node_uri == null) {
            stream.print(" xmlns=\"\"");
         } else {
            stream.print(" xmlns=\"" + node_uri + "\"");
         }
         default_namespace_written = true;
         // Descendants inherit this value through setDefaultElementNamespaceURI below.
         default_namespace = node_uri;
      }

      // print default namespace for descendant attributes
      if (!default_namespace_written) {
         String attr_string =
            declared_namespace.getDefaultNamespaceURI();
         if (attr_string != null &&
               !attr_string.equals(context.getDefaultElementNamespaceURI())) {
            default_namespace_written = true;
            stream.print(" xmlns=\"" + attr_string + "\"");
            default_namespace = attr_string;
         }
      }

      // for each child node
      DrbSequence content = null;
      // Nodes that are not DrbAbstractNode have no mixed content, so their children come first and
      // the node value is appended as a trailing item.
      if (node instanceof DrbAbstractNode) {
         content = ((DrbAbstractNode) node).getContent();
      } else {
         content = new DrbDefaultSequence(node.getChildren());
         Value value = node.getValue();
         if (value != null) {
            content.addItem(content.getLength(), value);
         }
      }
      
      // The start tag is closed with ">" only when there is content; otherwise "/>" is written at
      // the end.
      if (content != null && content.getLength() > 0) {
         stream.print(">");
      }
      
      boolean single_line = false;
      if (content != null) {
         for (int ichild = 0; ichild < content.getLength(); ichild++) {
            // Values are always written; comments and processing instructions are written only
            // when their filter flag is set.
            DrbItem item = content.getItem(ichild);
            // item types: 1 node, 3 value, 4 comment, 5 processing instruction
            if (item.getItemType() == XmlItem.ELEMENT_ITEM) {
               // calls this function recursively
               // print headline for child
               XmlWriter.Context child_context = context.cloneContext();
               // Children are indented three more spaces and see the default namespace as resolved
               // for this element.
               child_context.setIndent(indent + 3);
               child_context.setDefaultElementNamespaceURI(default_namespace);
               
               // Only the first item needs a leading newline, because every child, multi-line
               // value, comment or processing instruction written before a later item ends with
               // one.
               if (ichild == 0) {
                  stream.println("");
               }
               
               writeNode((DrbNode) item, child_context);
               stream.println("");
               
            } else if (item.getItemType() == XmlItem.TEXT_ITEM ||
                  "#cdata-section".equals(item.getName())) {
               Value value    = item.getValue();
               String value_string = (value == null)? "" : value.toString();
               boolean use_cdata   = "#cdata-section".equals(item.getName());
               
               // write CDATA instead of CharData if needed
               if (use_cdata || value_string.indexOf('<') >= 0 ||
                     value_string.indexOf('&') >= 0) {
                  value_string = "<![CDATA[" + value_string + "]]>";
                  use_cdata = true;
               }
               
               // strip white spaces if not allowed
               if (!use_cdata) {
                  // Trimming applies only to character data, and only when preserveSpace is off;
                  // CDATA text is never trimmed.
                  if (!context.preserveSpace) {
                     value_string = value_string.trim();
                  }
               }

               // translate new lines
               if (!use_cdata && context.preserveSpace) {
                  // Newlines become references here, so a preserved value never contains '\n'
                  // afterwards and counts as one line below. Raw newlines reach the re-indenting
                  // step only when preserveSpace is off.
                  value_string = value_string.replaceAll("\n", "&#10;");
               }
               
               // write the value to the stream
               if (!value_string.equals("")) {
                  // a single one-line value stays on the element line
                  if (content.getLength() == 1 &&
                        value_string.indexOf('\n') < 0) {
                     // This also suppresses the indentation before the closing tag, giving
                     // "<a>text</a>".
                     single_line  = true;
                  } else {
                     stream.println("");
                     String indent_string = "";
                     for (int i = 0; i < indent + 3; i++) {
                        indent_string += " ";
                     }
                     stream.print(indent_string);
                     // CDATA text is not re-indented, since added spaces would become part of its
                     // content.
                     if (!use_cdata) {
                        value_string = value_string.replaceAll("\n",
                              "\n" + indent_string);
                     }
                  }
                  stream.print(value_string);
                  if (!single_line) {
                     stream.println("");
                  }
               }
            } else if (item.getItemType() == XmlItem.COMMENT_ITEM &&
                  (filter & SHOW_COMMENT) != 0) {
               stream.println("");
               for (int i = 0; i < indent + 3; i++) {
                  stream.print(" ");
               }
               // get comment
               Value value = item.getValue();
               String value_string = (value == null)? "" : value.toString();
               stream.println("<!--" + value_string + "-->");
            } else if (item.getItemType() == XmlItem.PROCESSING_INSTRUCTION_ITEM &&
                  (filter & SHOW_PROCESSING_INSTRUCTION) != 0) {
               stream.println("");
               for (int i = 0; i < indent + 3; i++) {
                  stream.print(" ");
               }
               // get processing instruction
               String pi_target = item.getName();
               Value value = item.getValue();
               String value_string = (value == null)? "" : value.toString();
               // A space always separates the target and the data, even when the data is empty.
               stream.println("<?" + pi_target + " " + value_string + "?>");
            }
         }
      }
      
      if (content != null && content.getLength() > 0) {
         // After a single-line value the closing tag follows the text directly; otherwise it
         // starts an indented line.
         if (!single_line) {
            // indent
            for (int i = 0; i < indent; i++) {
               stream.print(" ");
            }
         }
         // write end node
         stream.print("</");
         if (node.getName() != null) {
            stream.print(node_fullname);
         } else {
            stream.print("unnamed");
         }
         stream.print(">");
      } else {
         stream.print("/>");
      }
   }
   
   /**
    * Prints a DRB item using the XML representation.
    * @param item the DRB item to print.
    * @param os the output stream.
    * @param indent the indentation prefix of each printed line.
    */
   public static void dump(final DrbItem item,
                           final OutputStream os,
                           final String indent) {
      // Each call wraps os in its own autoflushing PrintWriter. The println before each recursive
      // call flushes this writer so nested output comes after it, and the final flush pushes out
      // text left by print().
      PrintWriter printer = new PrintWriter(os, true);
      
      // dump node
      if (item instanceof DrbAbstractNode) {
         DrbAbstractNode node = (DrbAbstractNode) item;
         printer.println(indent + "element=[");
         printer.println(indent + "  namespace name=[" + node.getNamespaceURI() + "]");
         printer.println(indent + "  local name=[" + node.getName() + "]");
         printer.println(indent + "  index=[" + node.getIndex() + "]");
         printer.println(indent + "  base URI=[" + node.getPath() + "]");
         printer.print(indent + "  attributes=[");
         
         // dump attributes
         DrbSequence attribs = node.getAttributes();
         if (attribs != null && attribs.getLength() > 0) {
            printer.println("");
            for (int i = 0; i < attribs.getLength(); i++) {
               dump(attribs.getItem(i), os, indent + "    ");
            }
            printer.println(indent + "  ");
         }
         printer.println("]");

         // dump namespace
         printer.print(indent + "  namespace declaration=[");
         Namespace namespace = node.getNamespaceBindings();
         if (namespace != null) {
            printer.print(namespace.getDefaultNamespaceURI());
            String prefixes[] = namespace.getDeclaredPrefixes();
            for (int i = 0; i < prefixes.length; i++) {
               printer.print(" " + prefixes[i] + "=\"" +
                     namespace.resolveNamespace(prefixes[i]) +
                     "\"");
            }
         }
         printer.println("]");

         // dump children
         printer.print(indent + "  children=[");
         DrbSequence content = node.getContent();
         if (content != null && content.getLength() > 0) {
            printer.println("");
            for (int i = 0; i < content.getLength(); i++) {
               dump(content.getItem(i), os, indent + "    ");
            }
            printer.print(indent + "  ");
         }
         printer.println("]");
         printer.println(indent + "]");
         
         // dump attribute
      } else if (item instanceof DrbAttribute) {
         DrbAttribute attr = (DrbAttribute) item;
         
         printer.println(indent + "attribute=[");
         printer.println(indent + "  namespace name=[" + attr.getNamespaceURI() +
               "]");
         printer.println(indent + "  local name=[" + attr.getName() + "]");
         // The prefix and the attribute type are printed as fixed values, not read from the
         // attribute.
         printer.println(indent + "  prefix=[]");
         printer.print(indent + "  normalized value=[");
         if (attr.getValue() != null) {
            printer.print(attr.getValue().toString());
         }
         printer.println("]");
         printer.println(indent + "  specified=[" + attr.isSpecified() + "]");
         printer.println(indent + "  attribute type=[CDATA]");
         printer.println(indent + "  references=[]");
         printer.println(indent + "]");
            
         // dump value
      } else if (item instanceof Value) {
         Value value = (Value) item;
            
         printer.println(indent + "value=[");
         printer.println(indent + "  text=[" + value.toString() + "]");
         printer.print(indent + "  type=[");
         // type 10 is an array value
         if (value.getType() != 10) {
            printer.print(new XsdAtomicType(value.getType()).getName());
         } else {
            printer.print("array");
         }
         printer.println("]");
         printer.println(indent + "]");
      }
      
      printer.flush();
   }

   /**
    * Test module which writes the node at the given path to the standard
    * output as XML.
    *
    * @param args the command line arguments: options starting with
    * '<code>--</code>' and the path of the node to write (default: ".").
    */
   public static void main(final String[] args) {
      String xpath = ".";
      XmlWriter writer = new XmlWriter(System.out);
      boolean prolog = false;
      boolean force_sax = false;
      boolean force_xml = false;
      boolean force_dump = false;
      int filter = XmlWriter.SHOW_ALL;
      
      for (int i = 0; i < args.length; i++) {
         if (args[i].equals("--prolog")) {
            prolog = true;
         } else if (args[i].equals("--no-attribute")) {
            // The flags are toggled, so giving the same option twice turns it back on.
            filter ^= XmlWriter.SHOW_ATTRIBUTE;
         } else if (args[i].equals("--no-comment")) {
            filter ^= XmlWriter.SHOW_COMMENT;
         } else if (args[i].equals("--xml")) {
            force_xml = true;
         } else if (args[i].equals("--sax")) {
            force_sax = true;
         } else if (args[i].equals("--dump")) {
            force_dump = true;
         } else if (!args[i].startsWith("--") && args[i].length() > 0) {
            // The last non-option argument wins; unknown "--" options and empty arguments are
            // ignored.
            xpath = args[i];
         }
      }
      
      DrbNode input_node;
      input_node = DrbFactory.open(xpath);
      
      // --xml is applied before --sax, so both options can act on the same node.
      if (force_xml) {
         input_node = new XmlFactory().open(input_node);
      }
      
      if (force_sax) {
         input_node =
            new SaxDocument(input_node).getFirstChild();
      }
      
      if (force_dump) {
         // --dump ignores --prolog and the filter options.
         XmlWriter.dump(input_node, System.out, "");
      } else {
         // gets the used filter
         XmlWriter.Context context = new XmlWriter.Context();
         context.setFilter(filter);
         writer.save(input_node, context, prolog);
      }
   }
}
