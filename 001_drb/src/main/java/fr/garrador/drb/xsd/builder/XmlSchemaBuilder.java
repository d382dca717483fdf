/*
 * Infers an XML Schema from a DRB node tree, treating the given node as the only root element and
 * deriving a type for every node reached from it. Leaf nodes with a value get a built-in or list
 * simple type guessed from that value. Nodes with children get a named complex type whose content
 * is a model group of child elements. Complex types, and some simple types, are gathered in a
 * global type list that becomes the schema's global types. The target namespace and the type-name
 * prefix are instance state: createSchema sets them and the recursive helpers read them, so calls
 * on one builder share them.
 */
package fr.garrador.drb.xsd.builder;

import fr.garrador.drb.DrbAbstractNode;
import fr.garrador.drb.DrbAttributeList;
import fr.garrador.drb.DrbFactory;
import fr.garrador.drb.DrbNode;
import fr.garrador.drb.DrbNodeList;
import fr.garrador.drb.impl.xml.XmlWriter;
import fr.garrador.drb.value.Value;
import fr.garrador.drb.value.ValueArray;
import fr.garrador.drb.xsd.Namespace;
import fr.garrador.drb.xsd.XmlSchema;
import fr.garrador.drb.xsd.XsdAtomicType;
import fr.garrador.drb.xsd.XsdAttributeGroup;
import fr.garrador.drb.xsd.XsdComplexType;
import fr.garrador.drb.xsd.XsdElement;
import fr.garrador.drb.xsd.XsdListType;
import fr.garrador.drb.xsd.XsdModelGroup;
import fr.garrador.drb.xsd.XsdParticle;
import fr.garrador.drb.xsd.XsdSimpleType;
import fr.garrador.drb.xsd.XsdType;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class XmlSchemaBuilder {

   private static Logger logger = Logger.getLogger(XmlSchemaBuilder.class);

   // Variables:

   private String targetNamespace = null;
   /**
    * Prefix put in front of complex type names. While a node's children are processed it is
    * extended with that node's name and an underscore, so a child named b under root a gets the
    * type name a_b.
    */
   private String typePrefix = "";

   /**
    * Becomes the schema's global types, in this order.
    */
   private ArrayList global_type_list = null;

   private Pattern doublePattern = null;
   private Pattern integerPattern = null;
   private Pattern dateTimePattern = null;

   /**
    * Prefix bindings copied into every generated schema; the constructor binds xs to the XML
    * Schema namespace.
    */
   protected Namespace staticNamespace = new Namespace();

   public XmlSchemaBuilder() {
      integerPattern = Pattern.compile("(\\+|\\-)?[0-9]+");
      doublePattern = Pattern.compile("(\\+|\\-)?[0-9]*\\.?[0-9]*"
         + "((d|D|e|E)(\\+|\\-)?[0-9]+)?");
      dateTimePattern = Pattern.compile("..-...-.... ..:..:..\\.......");
      global_type_list = new ArrayList();
      typePrefix = "";
      staticNamespace = new Namespace();
      staticNamespace.bind("xs", "http://www.w3.org/2001/XMLSchema");
   }

   public XmlSchema createSchema(DrbNode node) {
      if (node == null)
         return null;
      // createElement, createType and createSimpleType read this during the recursion below, so it
      // must be set before building starts.
      targetNamespace = node.getNamespaceURI();
      XsdElement[] root_elements = new XsdElement[1];
      root_elements[0] = createElement(node, 1, 1);
      root_elements[0] = refineElement(root_elements[0], node, 1);

      // global types list for schema:
      XsdType[] global_types = new XsdType[global_type_list.size()];
      global_type_list.toArray(global_types);

      // build xmlns bindings and insert our own:
      Namespace namespace = new Namespace();
      namespace.addNamespaces(staticNamespace);
      namespace.setDefaultNamespaceURI(targetNamespace);
      // Besides the default namespace, the prefix that the input node itself binds to the target
      // namespace URI is reused; nothing extra is bound when no such prefix exists or the node has
      // no namespace.
      if (node instanceof DrbAbstractNode) {
         Namespace node_namespace = ((DrbAbstractNode) node).getNamespaceBindings();
         String prefix = null;
         if (node_namespace != null)
            prefix = node_namespace.resolvePrefix(targetNamespace);
         if (prefix != null && targetNamespace != null)
            namespace.bind(prefix, targetNamespace);
      }
      XmlSchema schema = new XmlSchema(root_elements, global_types, namespace);
      schema.setTargetNamespace(targetNamespace);
      return schema;
   }

   private XsdElement createElement(DrbNode node, int min_occurs, int max_occurs) {

      XsdType type = createType(node);

      // create element:
      XsdElement element = new XsdElement(min_occurs, max_occurs, node.getName(),
         type);
      element.setTargetNamespace(targetNamespace);
      return element;
   }

   /**
    * Called for the root with occurs 1 and for each run of same-named siblings with the run
    * length. Here it returns the element unchanged; a subclass can override it to adjust or
    * replace the element.
    */
   protected XsdElement refineElement(XsdElement element, DrbNode node, int occurs) {
      return element;
   }

   private XsdType createType(DrbNode node) {

      XsdSimpleType datatype = null;
      Value value = node.getValue();
      if (value != null)
         datatype = createSimpleType(value);
      DrbNodeList children = node.getChildren();
      DrbAttributeList attributes = node.getAttributes();

      // no complextype if node has a value and no children:
      if ((value != null) && ((children == null) || (children.getLength() <= 0))) {
         if (targetNamespace != datatype.getTargetNamespace() &&
            !("http://www.w3.org/2001/XMLSchema".equals(datatype
               .getTargetNamespace()))) {
            global_type_list.add(datatype);
         }
         return datatype;
      } else {
         // Record the position before recursing, because child complex types are added while the
         // model group is built. Inserting at this index afterwards puts the parent ahead of them:
         // root a with a complex child b gives [a, a_b].
         int index = global_type_list.size();
         String old_type_prefix = typePrefix;
         typePrefix = typePrefix + node.getName() + "_";
         XsdModelGroup model_group = createModelGroup(children);
         // Restore the prefix before naming this type, so the name holds its enclosing nodes'
         // names followed by its own.
         typePrefix = old_type_prefix;
         XsdAttributeGroup attribute_group = createAttributeGroup(attributes);
         XsdComplexType complex_type = new XsdComplexType(typePrefix +
            node.getName(), attribute_group, model_group, datatype, 1);
         complex_type.setTargetNamespace(targetNamespace);
         global_type_list.add(index, complex_type);
         logger.debug("Schema Builder: Added " + complex_type.getName() + ".");
         return complex_type;
      }
   }

   private XsdModelGroup createModelGroup(DrbNodeList list) {
      if (list == null) {
         // A node without a child list gets an empty model group.
         return new XsdModelGroup(1, 1, new XsdParticle[0], 1);
      } else {
         ArrayList particle_list = new ArrayList();
         int occurs = 1;

         // using DRB nodes' name as search key:
         Hashtable type_hash = new Hashtable();

         // go through all children nodes to build types:
         for (int i = 0; i < list.getLength(); i += occurs) {
            DrbNode node = list.item(i);
            String name = node.getName();

            // search for other nodes with same name:
            occurs = 1;
            // Count only adjacent siblings with this name; the scan stops at the first different
            // name.
            for (int j = i + 1; j < list.getLength(); j++) {
               if (name.equals(list.item(j).getName()))
                  occurs++;
               else
                  break;
            }

            // create type and element:
            XsdType type = (XsdType) type_hash.get(node.getName());
            if (type == null) {
               type = createType(node);
               type_hash.put(node.getName(), type);
            }
            XsdElement element = new XsdElement(occurs, occurs, node.getName(),
               type);
            element = refineElement(element, node, occurs);
            particle_list.add(element);

         }
         XsdParticle[] content = new XsdParticle[particle_list.size()];
         particle_list.toArray(content);
         return new XsdModelGroup(1, 1, content, 1);
      }
   }

   // attributes are not taken into account in the generated types
   private XsdAttributeGroup createAttributeGroup(DrbAttributeList attributes) {
      return null;
   }

   private XsdSimpleType createSimpleType(Value value) {
      // createType never passes null here, since it calls this only for a non-null value.
      if (value == null) {
         return new XsdAtomicType(XsdAtomicType.ANY_SIMPLE_TYPE);
      }
      XsdSimpleType type = null;
      // array value: list type
      if (value.getType() == 10) {
         // An array value becomes a list type whose item type is the default schema's built-in
         // type named after the array's element type.
         XsdSimpleType item_type = new XsdAtomicType(((ValueArray) value).getArrayType());
         item_type = (XsdSimpleType) XmlSchema.getDefaultSchema().getType(item_type.getName());
         type = new XsdListType(item_type, null);
         type.setTargetNamespace(targetNamespace);
      } else {
         // string value: try Integer:
         if (value.getType() == 7) {
            try {
               value.convertTo(27);
               type = (XsdSimpleType) XmlSchema.getDefaultSchema().getType("integer");
            } catch (ClassCastException ex) {
            }
            // try Decimal:
            if (type == null) {
               try {
                  value.convertTo(26);
                  type = (XsdSimpleType) XmlSchema.getDefaultSchema().getType("decimal");
               } catch (ClassCastException ex) {
               }
            }
            // try DateTime
            if (type == null) {
               try {
                  value.convertTo(8);
                  type = (XsdSimpleType) XmlSchema.getDefaultSchema().getType("dateTime");
               } catch (ClassCastException ex) {
               }
            }
         }

         // otherwise use the built-in type matching the value type:
         if (type == null) {
            // Fall back to the type for the value's own type code, then swap it for the default
            // schema's instance with the same name.
            type = new XsdAtomicType(value.getType());
            type.setTargetNamespace("http://www.w3.org/2001/XMLSchema");
            type = (XsdSimpleType) XmlSchema.getDefaultSchema().getType(type.getName());
         }
      }
      return type;
   }

   public static void main(String[] args) {
      // args[0] is the path opened as the input tree; the inferred schema is written as XML to
      // standard output.
      DrbNode input_node = DrbFactory.open(args[0]);
      XmlSchemaBuilder xsd_builder = new XmlSchemaBuilder();
      XmlSchema xml_schema = xsd_builder.createSchema(input_node);
      XmlWriter.writeXML(xml_schema.toNode(), System.out);
   }
}
