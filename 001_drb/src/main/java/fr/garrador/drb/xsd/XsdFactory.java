package fr.garrador.drb.xsd;

import fr.garrador.drb.DrbAbstractNode;
import fr.garrador.drb.DrbAttribute;
import fr.garrador.drb.DrbAttributeList;
import fr.garrador.drb.DrbNode;
import fr.garrador.drb.DrbNodeList;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Reads an XML Schema document into an XmlSchema: its global elements, complex and simple types,
 * nested sequences, occurrences, lists, restrictions and element annotations.
 */
public class XsdFactory
{
   private static final String XSD = XmlSchema.XSD_NAMESPACE;

   private static final String XMLNS = "http://www.w3.org/2000/xmlns/";

   /** The xs:schema node being read. */
   private DrbNode schemaNode;

   /**
    * Read from the schema element on each open; given to global elements and every type read.
    */
   private String targetNamespace;

   /** Global type and element nodes, by name. */
   private Hashtable typeNodes;
   private Hashtable elementNodes;

   /** Global types and elements already read, by name. */
   private Hashtable types;
   private Hashtable elements;

   /** Every type read, to be given the schema. */
   private ArrayList readTypes;

   /**
    * @param node an XML Schema file node, or its xs:schema element.
    * @return the schema, or null when the node is not an XML Schema.
    */
   public XmlSchema open(DrbNode node)
   {
      // A file node is tried through its first child only, so any other node first makes the
      // result null.
      if (node != null && !isXsd(node, "schema")) node = node.getFirstChild();
      if (node == null || !isXsd(node, "schema")) return null;

      // All state is replaced here, so one factory can read schemas in turn, but not two at once.
      schemaNode = node;
      targetNamespace = attribute(node, "targetNamespace");
      typeNodes = new Hashtable();
      elementNodes = new Hashtable();
      types = new Hashtable();
      elements = new Hashtable();
      readTypes = new ArrayList();

      DrbNodeList children = node.getChildren();
      int length = (children == null) ? 0 : children.getLength();
      ArrayList type_names = new ArrayList();
      ArrayList element_names = new ArrayList();
      for (int i = 0; i < length; i++)
      {
         DrbNode child = children.item(i);
         String name = attribute(child, "name");
         // Unnamed children are skipped. A repeated name is listed twice while its table keeps the
         // last node, so both entries read that node.
         if (name == null) continue;
         if (isXsd(child, "complexType") || isXsd(child, "simpleType"))
         {
            typeNodes.put(name, child);
            type_names.add(name);
         }
         else if (isXsd(child, "element"))
         {
            elementNodes.put(name, child);
            element_names.add(name);
         }
      }

      // Reads are cached, so a global reached through another is read once and shared.
      XsdType[] global_types = new XsdType[type_names.size()];
      for (int i = 0; i < global_types.length; i++)
      {
         global_types[i] = getGlobalType((String) type_names.get(i));
      }
      XsdElement[] root_elements = new XsdElement[element_names.size()];
      for (int i = 0; i < root_elements.length; i++)
      {
         root_elements[i] = getGlobalElement((String) element_names.get(i));
      }

      XmlSchema schema = new XmlSchema(root_elements, global_types, readNamespace(node));
      schema.setTargetNamespace(targetNamespace);
      // Set only once the whole schema exists, so types have a null schema while reading;
      // anonymous and nested types get it too.
      for (int i = 0; i < readTypes.size(); i++)
      {
         ((XsdType) readTypes.get(i)).schema = schema;
      }
      return schema;
   }

   private static boolean isXsd(DrbNode node, String name)
   {
      return node != null && XSD.equals(node.getNamespaceURI()) && name.equals(node.getName());
   }

   private static String attribute(DrbNode node, String name)
   {
      DrbAttribute attribute = node.getAttribute(name);
      if (attribute == null || attribute.getValue() == null) return null;
      return attribute.getValue().toString();
   }

   private static int occurs(DrbNode node, String name)
   {
      String occurs = attribute(node, name);
      if (occurs == null) return 1;
      // Missing means 1. Only the exact text "unbounded" maps to Integer.MAX_VALUE; other
      // non-integers throw NumberFormatException.
      return occurs.equals("unbounded") ? Integer.MAX_VALUE : Integer.parseInt(occurs.trim());
   }

   /** The bindings of the schema element, or those of its xmlns attributes. */
   private static Namespace readNamespace(DrbNode node)
   {
      if (node instanceof DrbAbstractNode && ((DrbAbstractNode) node).getNamespaceBindings() != null)
      {
         return ((DrbAbstractNode) node).getNamespaceBindings().cloneNamespace();
      }
      Namespace namespace = new Namespace();
      DrbAttributeList attributes = node.getAttributes();
      for (int i = 0; attributes != null && i < attributes.getLength(); i++)
      {
         DrbAttribute attribute = attributes.item(i);
         if (!XMLNS.equals(attribute.getNamespaceURI())) continue;
         // A null name or "xmlns" sets the default namespace; "xmlns:p" binds p.
         if (attribute.getName() == null || attribute.getName().equals("xmlns"))
            namespace.setDefaultNamespaceURI(attribute.getValue().toString());
         else
            namespace.bind(attribute.getName(), attribute.getValue().toString());
      }
      return namespace;
   }

   /** The URI bound to the prefix ("" for the default) at node, up to the schema element. */
   private String resolveNamespace(DrbNode node, String prefix)
   {
      // The nearest scope binding the prefix wins; the walk stops at the schema element even when
      // nothing is bound there.
      for (DrbNode scope = node; scope != null; scope = scope.getParent())
      {
         Namespace namespace = readNamespace(scope);
         String uri = prefix.equals("") ? namespace.getDefaultNamespaceURI()
            : namespace.resolveNamespace(prefix);
         if (uri != null || scope == schemaNode) return uri;
      }
      return null;
   }

   /**
    * The type of a qualified name used at node: a built-in type when its prefix is bound to the
    * XML Schema namespace, else the global type of that name, else the built-in one.
    */
   private XsdType resolveType(String qname, DrbNode node)
   {
      // For "xs:int" colon is 2, giving prefix "xs" and local name "int"; with no colon indexOf is
      // -1, so the whole name is local.
      int colon = qname.indexOf(':');
      String local_name = qname.substring(colon + 1);
      String uri = resolveNamespace(node, colon < 0 ? "" : qname.substring(0, colon));
      // A name in the XML Schema namespace skips global types, so a global type called "string"
      // cannot hide xs:string.
      XsdType type = XSD.equals(uri) ? null : getGlobalType(local_name);
      return (type != null) ? type : XmlSchema.getDefaultSchema().getType(local_name);
   }

   private XsdType getGlobalType(String name)
   {
      XsdType type = (XsdType) types.get(name);
      if (type != null) return type;
      DrbNode node = (DrbNode) typeNodes.get(name);
      if (node == null) return null;
      return isXsd(node, "complexType") ? readComplexType(node) : readSimpleType(node);
   }

   /** A global element; it is registered before its type is read, so that a ref to it ends. */
   private XsdElement getGlobalElement(String name)
   {
      XsdElement element = (XsdElement) elements.get(name);
      if (element != null) return element;
      DrbNode node = (DrbNode) elementNodes.get(name);
      if (node == null) return null;
      // Occurrences stay 1..1 here; a ref brings its own in readElement.
      element = new XsdElement(1, 1, name, null);
      element.setTargetNamespace(targetNamespace);
      // Cached before its content is read, so a ref to itself inside ends on this object, copying
      // a type still null.
      elements.put(name, element);
      readElementContent(element, node);
      return element;
   }

   /** A local element, or a ref to a global one with its own occurrences. */
   private XsdElement readElement(DrbNode node)
   {
      XsdElement element;
      String ref = attribute(node, "ref");
      if (ref != null)
      {
         // The prefix is dropped unresolved; an unknown ref yields null and is left out of its
         // sequence.
         XsdElement global = getGlobalElement(ref.substring(ref.indexOf(':') + 1));
         if (global == null) return null;
         // A new object with the ref's occurrences; equality is identity, so it never equals the
         // global element.
         element = new XsdElement(occurs(node, "minOccurs"), occurs(node, "maxOccurs"),
            global.getName(), global.getType());
         element.setTargetNamespace(global.getTargetNamespace());
         element.setAnnotation(global.getAnnotation());
         return element;
      }
      element = new XsdElement(occurs(node, "minOccurs"), occurs(node, "maxOccurs"),
         attribute(node, "name"), null);
      readElementContent(element, node);
      return element;
   }

   /** The type (named or anonymous) and the annotation of an element. */
   private void readElementContent(XsdElement element, DrbNode node)
   {
      String type_name = attribute(node, "type");
      // An inline type read below replaces a type attribute; of several annotations the last one
      // stays.
      if (type_name != null) element.type = resolveType(type_name, node);
      DrbNodeList children = node.getChildren();
      for (int i = 0; children != null && i < children.getLength(); i++)
      {
         DrbNode child = children.item(i);
         if (isXsd(child, "complexType")) element.type = readComplexType(child);
         else if (isXsd(child, "simpleType")) element.type = readSimpleType(child);
         else if (isXsd(child, "annotation")) element.setAnnotation(readAnnotation(child));
      }
   }

   /** Registered (when named) before its content is read, so that a type may hold itself. */
   private XsdComplexType readComplexType(DrbNode node)
   {
      String name = attribute(node, "name");
      XsdSimpleType datatype = null;
      // Only the exact value "true" turns on mixed content.
      if ("true".equals(attribute(node, "mixed")))
      {
         datatype = (XsdSimpleType) XmlSchema.getDefaultSchema().getType("string");
      }
      XsdComplexType type = new XsdComplexType(name, null, null, datatype, 1);
      type.setTargetNamespace(targetNamespace);
      if (name != null) types.put(name, type);
      readTypes.add(type);
      DrbNodeList children = node.getChildren();
      for (int i = 0; children != null && i < children.getLength(); i++)
      {
         // Only xs:sequence is read; choice, all, complexContent and simpleContent are ignored,
         // and the last sequence wins.
         if (isXsd(children.item(i), "sequence")) type.content = readSequence(children.item(i));
      }
      // No sequence gives an empty one, so content is never null here.
      if (type.content == null) type.content = new XsdModelGroup(1, 1, new XsdParticle[0], 1);
      return type;
   }

   private XsdModelGroup readSequence(DrbNode node)
   {
      ArrayList particles = new ArrayList();
      DrbNodeList children = node.getChildren();
      for (int i = 0; children != null && i < children.getLength(); i++)
      {
         DrbNode child = children.item(i);
         XsdParticle particle = null;
         // Other children such as xs:choice or xs:any are dropped, as is a ref that resolves to
         // null.
         if (isXsd(child, "element")) particle = readElement(child);
         else if (isXsd(child, "sequence")) particle = readSequence(child);
         if (particle != null) particles.add(particle);
      }
      XsdParticle[] content = new XsdParticle[particles.size()];
      particles.toArray(content);
      return new XsdModelGroup(occurs(node, "minOccurs"), occurs(node, "maxOccurs"), content, 1);
   }

   /**
    * A list type, or for a restriction the base's type (a named restriction of a built-in type
    * keeps its name and the base's id). Null for other simple types.
    */
   private XsdSimpleType readSimpleType(DrbNode node)
   {
      String name = attribute(node, "name");
      XsdSimpleType type = null;
      DrbNodeList children = node.getChildren();
      for (int i = 0; children != null && i < children.getLength(); i++)
      {
         DrbNode child = children.item(i);
         boolean list = isXsd(child, "list");
         // Only list and restriction count, so a union gives null; facets are not read, and the
         // last one wins.
         if (!list && !isXsd(child, "restriction")) continue;
         String base_name = attribute(child, list ? "itemType" : "base");
         XsdSimpleType base = (base_name != null) ?
            (XsdSimpleType) resolveType(base_name, child) : readInnerSimpleType(child);
         // An anonymous restriction is its base itself. A named one keeps the base's id under its
         // own name: "code" restricting xs:int gets id 4.
         if (list) type = new XsdListType(base, name);
         else if (name == null || base == null) return base;
         else if (base instanceof XsdListType)
            type = new XsdListType(((XsdListType) base).getItemType(), name);
         else type = new XsdAtomicType(base.getTypeId(), name);
      }
      // Only types built here are registered; a returned base is already cached or built in.
      if (type != null)
      {
         type.setTargetNamespace(targetNamespace);
         if (name != null) types.put(name, type);
         readTypes.add(type);
      }
      return type;
   }

   private XsdSimpleType readInnerSimpleType(DrbNode node)
   {
      DrbNodeList children = node.getChildren();
      for (int i = 0; children != null && i < children.getLength(); i++)
      {
         if (isXsd(children.item(i), "simpleType")) return readSimpleType(children.item(i));
      }
      return null;
   }

   /** The appinfos (one per node inside an xs:appinfo) and documentations; null when none. */
   private XsdAnnotation readAnnotation(DrbNode node)
   {
      ArrayList appinfos = new ArrayList();
      ArrayList documentations = new ArrayList();
      DrbNodeList children = node.getChildren();
      for (int i = 0; children != null && i < children.getLength(); i++)
      {
         DrbNode child = children.item(i);
         if (isXsd(child, "appinfo"))
         {
            DrbNodeList nodes = child.getChildren();
            for (int j = 0; nodes != null && j < nodes.getLength(); j++)
            {
               // Each child node of the appinfo becomes an appinfo of its own, whatever its kind.
               appinfos.add(new XsdAppinfo(nodes.item(j)));
            }
         }
         else if (isXsd(child, "documentation"))
         {
            documentations.add(new XsdDocumentation(child.getValue()));
         }
      }
      XsdAppinfo[] appinfo_array = null;
      // Empty lists give null arrays rather than empty ones, so callers must check both for null.
      if (appinfos.size() > 0)
      {
         appinfo_array = new XsdAppinfo[appinfos.size()];
         appinfos.toArray(appinfo_array);
      }
      XsdDocumentation[] documentation_array = null;
      if (documentations.size() > 0)
      {
         documentation_array = new XsdDocumentation[documentations.size()];
         documentations.toArray(documentation_array);
      }
      return new XsdAnnotation(appinfo_array, documentation_array);
   }
}
