package fr.garrador.drb.xsd;

import fr.garrador.drb.DrbDefaultAttribute;
import fr.garrador.drb.DrbDefaultAttributeList;
import fr.garrador.drb.DrbDefaultMutableNode;
import fr.garrador.drb.DrbNode;

/**
 * An XML Schema: its root (global) elements, its global types and its namespace bindings.
 */
public class XmlSchema
{
   /** The XML Schema namespace, holding the built-in types. */
   public static final String XSD_NAMESPACE = "http://www.w3.org/2001/XMLSchema";

   /** The built-in simple types, by their XML Schema name. */
   private static final XmlSchema DEFAULT_SCHEMA = createDefaultSchema();

   private XsdElement[] rootElements;

   private XsdType[] globalTypes;

   private Namespace namespace;

   private String targetNamespace = null;

   /**
    * @param root_elements the global elements.
    * @param global_types the global types; they are given this schema as theirs.
    * @param namespace the namespace bindings of the schema document, null when none.
    */
   public XmlSchema(XsdElement[] root_elements, XsdType[] global_types, Namespace namespace)
   {
      // The arrays are held as given, not copied.
      rootElements = root_elements;
      globalTypes = global_types;
      this.namespace = namespace;
      for (int i = 0; i < globalTypes.length; i++)
      {
         // global_types must not be null or hold null. A type given to two schemas keeps the last
         // one.
         globalTypes[i].schema = this;
      }
   }

   private static XmlSchema createDefaultSchema()
   {
      // Runs during class initialization; XSD_NAMESPACE is a compile-time constant and is already
      // set.
      int[] ids = XsdAtomicType.getTypeIds();
      XsdType[] types = new XsdType[ids.length];
      for (int i = 0; i < ids.length; i++)
      {
         types[i] = new XsdAtomicType(ids[i]);
      }
      Namespace namespace = new Namespace();
      namespace.bind("xs", XSD_NAMESPACE);
      // No root elements: the built-in schema only supplies types.
      XmlSchema schema = new XmlSchema(new XsdElement[0], types, namespace);
      schema.setTargetNamespace(XSD_NAMESPACE);
      return schema;
   }

   /** The schema of the built-in simple types, named as in XML Schema. */
   public static XmlSchema getDefaultSchema()
   {
      return DEFAULT_SCHEMA;
   }

   public XsdElement[] getRootElements()
   {
      return rootElements;
   }

   /** The first root element, null when there is none. */
   public XsdElement getDefaultRootElement()
   {
      return rootElements.length > 0 ? rootElements[0] : null;
   }

   /**
    * The global type of that name, else the built-in type of that name, else null. A prefix
    * before the name is ignored.
    */
   public XsdType getType(String name)
   {
      if (name == null) return null;
      // indexOf gives -1 without a colon, so the whole name is kept: "xs:string" and "string" both
      // look up string.
      String local_name = name.substring(name.indexOf(':') + 1);
      for (int i = 0; i < globalTypes.length; i++)
      {
         // Global types come first, so a global type named string hides the built-in even when
         // asked for as xs:string.
         if (local_name.equals(globalTypes[i].getName())) return globalTypes[i];
      }
      // The built-in schema stops here instead of looking itself up again.
      return this == DEFAULT_SCHEMA ? null : DEFAULT_SCHEMA.getType(local_name);
   }

   public String getTargetNamespace()
   {
      return targetNamespace;
   }

   public void setTargetNamespace(String namespace_uri)
   {
      targetNamespace = namespace_uri;
   }

   /**
    * The schema as an xs:schema node tree, declaring the schema's namespace bindings and the "xs"
    * prefix: its root elements, then its global types.
    */
   public DrbNode toNode()
   {
      // Works on a copy so that adding xs never changes the schema's own bindings.
      Namespace bindings = (namespace == null) ? new Namespace() : namespace.cloneNamespace();
      // An xs bound to another URI is rebound in the copy, because every built-in name below is
      // written with xs:.
      if (!XSD_NAMESPACE.equals(bindings.resolveNamespace("xs")))
         bindings.bind("xs", XSD_NAMESPACE);
      DrbDefaultMutableNode schema_node = createNode("schema");
      schema_node.setNamespaceBindings(bindings);
      DrbDefaultAttributeList attributes = new DrbDefaultAttributeList();
      if (targetNamespace != null)
      {
         addAttribute(attributes, "targetNamespace", targetNamespace, schema_node);
      }
      // The attributes are built after the node because each one takes the node as its parent.
      schema_node.setAttributes(attributes);
      for (int i = 0; i < rootElements.length; i++)
      {
         // Root elements first, then global types; global elements get no minOccurs or maxOccurs.
         schema_node.appendChild(createElementNode(rootElements[i], true, bindings));
      }
      for (int i = 0; i < globalTypes.length; i++)
      {
         schema_node.appendChild(createTypeNode(globalTypes[i], bindings));
      }
      return schema_node;
   }

   private static DrbDefaultMutableNode createNode(String name)
   {
      DrbDefaultMutableNode node = new DrbDefaultMutableNode(name);
      node.setNamespaceURI(XSD_NAMESPACE);
      return node;
   }

   private static void addAttribute(DrbDefaultAttributeList attributes, String name, String value,
      DrbNode parent)
   {
      // Fully qualified, because String here is java.lang.String.
      attributes.add(new DrbDefaultAttribute(name, new fr.garrador.drb.value.String(value), parent));
   }

   /** Adds minOccurs and maxOccurs, each only when it is not 1. */
   private static void addOccurs(DrbDefaultAttributeList attributes, XsdParticle particle,
      DrbNode parent)
   {
      // 1 is the XML Schema default for both bounds, so leaving it out keeps the meaning.
      if (particle.getMinOccurs() != 1)
      {
         addAttribute(attributes, "minOccurs", Integer.toString(particle.getMinOccurs()), parent);
      }
      if (particle.getMaxOccurs() != 1)
      {
         // Integer.MAX_VALUE is written as unbounded; Integer here is java.lang's.
         addAttribute(attributes, "maxOccurs", particle.getMaxOccurs() == Integer.MAX_VALUE ?
            "unbounded" : Integer.toString(particle.getMaxOccurs()), parent);
      }
   }

   /** The qualified name of a named type: "xs:" for built-ins, else the prefix of its namespace. */
   private static String typeName(XsdType type, Namespace bindings)
   {
      String uri = type.getTargetNamespace();
      // Built-ins always get xs:, which toNode keeps bound.
      if (XSD_NAMESPACE.equals(uri)) return "xs:" + type.getName();
      String prefix = (uri == null) ? null : bindings.resolvePrefix(uri);
      // With no prefix, or only the default namespace, the bare name is written; Foo under prefix
      // t gives t:Foo.
      return (prefix == null || prefix.equals("")) ? type.getName() : prefix + ":" + type.getName();
   }

   /** A global element carries no occurrence bounds. An anonymous type is written inside. */
   private static DrbNode createElementNode(XsdElement element, boolean global, Namespace bindings)
   {
      DrbDefaultMutableNode node = createNode("element");
      DrbDefaultAttributeList attributes = new DrbDefaultAttributeList();
      addAttribute(attributes, "name", element.getName(), node);
      XsdType type = element.getType();
      if (type != null && type.getName() != null)
      {
         addAttribute(attributes, "type", typeName(type, bindings), node);
      }
      // Only local elements get occurrence bounds.
      if (!global) addOccurs(attributes, element, node);
      node.setAttributes(attributes);

      XsdAnnotation annotation = element.getAnnotation();
      if (annotation != null)
      {
         // The annotation goes before any nested anonymous type, the order xs:element content
         // requires.
         DrbNode annotation_node = node.appendChild(createNode("annotation"));
         XsdAppinfo[] appinfos = annotation.getAppinfos();
         for (int i = 0; appinfos != null && i < appinfos.length; i++)
         {
            // The appinfo node is held as it is: it keeps its own parent.
            DrbDefaultMutableNode appinfo_node = createNode("appinfo");
            appinfo_node.appendReference(appinfos[i].getNode());
            annotation_node.appendChild(appinfo_node);
         }
         XsdDocumentation[] documentations = annotation.getDocumentations();
         for (int i = 0; documentations != null && i < documentations.length; i++)
         {
            DrbNode documentation_node = createNode("documentation");
            documentation_node.setValue(documentations[i].getValue());
            annotation_node.appendChild(documentation_node);
         }
      }
      // An anonymous type has no name to refer to, so it is written as a child.
      if (type != null && type.getName() == null)
      {
         node.appendChild(createTypeNode(type, bindings));
      }
      return node;
   }

   /**
    * xs:complexType with its sequence (mixed when it has a datatype); xs:simpleType with its list,
    * or with the restriction of the built-in type of its id.
    */
   private static DrbNode createTypeNode(XsdType type, Namespace bindings)
   {
      XsdComplexType complex_type = type.getStructure();
      // Having a structure makes it a complex type, whatever its class.
      DrbDefaultMutableNode node = createNode(complex_type != null ? "complexType" : "simpleType");
      DrbDefaultAttributeList attributes = new DrbDefaultAttributeList();
      if (type.getName() != null) addAttribute(attributes, "name", type.getName(), node);
      if (complex_type != null)
      {
         // A datatype beside the child elements means text mixed with them.
         if (complex_type.getDatatype() != null) addAttribute(attributes, "mixed", "true", node);
         if (complex_type.getComplexContent() != null)
         {
            // Without complex content the complexType stays empty.
            node.appendChild(createGroupNode(complex_type.getComplexContent(), bindings));
         }
      }
      else if (type instanceof XsdListType)
      {
         XsdSimpleType item_type = ((XsdListType) type).getItemType();
         DrbDefaultMutableNode list_node = createNode("list");
         DrbDefaultAttributeList list_attributes = new DrbDefaultAttributeList();
         // A named item type is referred to and an anonymous one is nested; a null item type
         // leaves an empty list.
         if (item_type != null && item_type.getName() != null)
         {
            addAttribute(list_attributes, "itemType", typeName(item_type, bindings), list_node);
         }
         else if (item_type != null)
         {
            list_node.appendChild(createTypeNode(item_type, bindings));
         }
         list_node.setAttributes(list_attributes);
         node.appendChild(list_node);
      }
      else
      {
         DrbDefaultMutableNode restriction_node = createNode("restriction");
         DrbDefaultAttributeList restriction_attributes = new DrbDefaultAttributeList();
         // Every type that is neither complex nor a list must be an XsdSimpleType, or the cast
         // fails. The base is the built-in of its type id.
         addAttribute(restriction_attributes, "base", "xs:" +
            XsdAtomicType.getTypeName(((XsdSimpleType) type).getTypeId()), restriction_node);
         restriction_node.setAttributes(restriction_attributes);
         node.appendChild(restriction_node);
      }
      node.setAttributes(attributes);
      return node;
   }

   private static DrbNode createGroupNode(XsdModelGroup group, Namespace bindings)
   {
      DrbDefaultMutableNode node = createNode("sequence");
      DrbDefaultAttributeList attributes = new DrbDefaultAttributeList();
      // The group's own occurrence bounds go on the sequence.
      addOccurs(attributes, group, node);
      node.setAttributes(attributes);
      for (int i = 0; i < group.getLength(); i++)
      {
         XsdParticle particle = group.getParticle(i);
         if (particle instanceof XsdElement)
         {
            node.appendChild(createElementNode((XsdElement) particle, false, bindings));
         }
         else
         {
            // Any particle that is not an element must be an XsdModelGroup; nested groups recurse
            // to any depth.
            node.appendChild(createGroupNode((XsdModelGroup) particle, bindings));
         }
      }
      return node;
   }
}
