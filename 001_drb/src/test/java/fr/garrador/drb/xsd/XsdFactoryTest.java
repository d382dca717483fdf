/*
 * Tests reading an XML Schema through XsdFactory and writing it back. read puts the text in a
 * temporary file and opens it through DrbFactory. describe flattens a schema into a compact string
 * of its root elements and the global types Root, Code and Ids, which is compared with EXPECTED.
 * The round-trip test writes toNode to a file, has the JDK schema factory accept it, and reads it
 * back to the same description.
 */
package fr.garrador.drb.xsd;

import static org.junit.Assert.*;

import fr.garrador.drb.DrbFactory;
import fr.garrador.drb.impl.xml.XmlWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import javax.xml.validation.SchemaFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XsdFactoryTest
{
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   /**
    * One root element annotated with an appinfo element from another namespace and a documentation
    * text; a sequence with optional, bounded and unbounded particles, an anonymous complex type,
    * an anonymous restricted string and a recursive ref to root; plus an xs:int restriction and a
    * list type.
    */
   static final String SCHEMA = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'"
      + " xmlns:t='urn:t' xmlns:sdf='urn:sdf' targetNamespace='urn:t'>"
      + "<xs:element name='root' type='t:Root'><xs:annotation><xs:appinfo><sdf:block/>"
      + "</xs:appinfo><xs:documentation>The root</xs:documentation></xs:annotation></xs:element>"
      + "<xs:complexType name='Root'><xs:sequence>"
      + "<xs:element name='code' type='t:Code' minOccurs='0'/><xs:element name='ids' type='t:Ids'/>"
      + "<xs:sequence maxOccurs='unbounded'><xs:element name='item' maxOccurs='3'><xs:complexType>"
      + "<xs:sequence><xs:element name='v' type='xs:double'/></xs:sequence></xs:complexType>"
      + "</xs:element><xs:element name='tag'><xs:simpleType><xs:restriction base='xs:string'>"
      + "<xs:maxLength value='8'/></xs:restriction></xs:simpleType></xs:element></xs:sequence>"
      + "<xs:element ref='t:root' minOccurs='0'/></xs:sequence></xs:complexType>"
      + "<xs:simpleType name='Code'><xs:restriction base='xs:int'/></xs:simpleType>"
      + "<xs:simpleType name='Ids'><xs:list itemType='xs:unsignedShort'/></xs:simpleType>"
      + "</xs:schema>";

   /**
    * Format name{min,max}=type: the occurrence part is dropped for {1,1}, * means unbounded,
    * anonymous types print their content in parentheses, built-in names get xs: and other simple
    * types show their type id after #.
    */
   static final String EXPECTED = "root=Root; Root:(code{0,1}=Code ids=Ids "
      + "(item{1,3}=(v=xs:double) tag=xs:string){1,*} root{0,1}=Root) Code:#4 Ids:list xs:unsignedShort";

   XmlSchema read(String name, String xml) throws Exception
   {
      File file = new File(folder.getRoot(), name);
      // A null text leaves the existing file untouched, so a file written some other way can be
      // read.
      if (xml != null) Files.writeString(file.toPath(), xml);
      return new XsdFactory().open(DrbFactory.open(file.getPath()));
   }

   /** The root elements, then each global type with its content. */
   static String describe(XmlSchema schema)
   {
      String text = "";
      for (XsdElement element : schema.getRootElements()) text += describe(element) + ";";
      for (String name : new String[] {"Root", "Code", "Ids"})
      {
         // Global types are looked up by name in a fixed order, so the string does not depend on
         // the schema's own ordering.
         text += " " + name + ":" + body(schema.getType(name));
      }
      return text;
   }

   static String describe(XsdParticle particle)
   {
      int max = particle.getMaxOccurs();
      // An unbounded maxOccurs comes back as Integer.MAX_VALUE and prints as *, giving {1,*} for
      // the inner sequence.
      String occurs = "{" + particle.getMinOccurs() + "," + (max == Integer.MAX_VALUE ? "*" : max) + "}";
      occurs = occurs.equals("{1,1}") ? "" : occurs;
      if (particle instanceof XsdModelGroup) return body((XsdModelGroup) particle) + occurs;
      XsdType type = ((XsdElement) particle).getType();
      // A named type prints its name, with xs: only when it lives in the XML Schema namespace; an
      // anonymous type prints its content instead, so item gives item{1,3}=(v=xs:double).
      return ((XsdElement) particle).getName() + occurs + "=" + (type.getName() == null ? body(type)
         : (XmlSchema.XSD_NAMESPACE.equals(type.getTargetNamespace()) ? "xs:" : "") + type.getName());
   }

   static String body(XsdModelGroup group)
   {
      String text = "";
      for (int i = 0; i < group.getLength(); i++) text += " " + describe(group.getParticle(i));
      // substring(1) drops the space added before the first particle.
      return "(" + text.substring(1) + ")";
   }

   static String body(XsdType type)
   {
      // A type with a structure prints its model group; otherwise a list prints its item type and
      // any other simple type its id.
      if (type.getStructure() != null) return body(type.getStructure().getComplexContent());
      if (type instanceof XsdListType) return "list xs:" + ((XsdListType) type).getItemType().getName();
      return "#" + ((XsdSimpleType) type).getTypeId();
   }

   @Test
   public void readsSchemaFile() throws Exception
   {
      XmlSchema schema = read("s.xsd", SCHEMA);

      assertEquals("urn:t", schema.getTargetNamespace());
      XsdElement root = schema.getDefaultRootElement();
      // The appinfo child is kept as an external node whose local name is block.
      assertEquals("block", root.getExternalNodes().item(0).getName());
      assertEquals("The root", root.getAnnotation().getDocumentations()[0].getValue().toString());
   }

   @Test
   public void readsTypesSequencesOccurrencesListsAndRestrictions() throws Exception
   {
      XmlSchema schema = read("s.xsd", SCHEMA);
      assertEquals(EXPECTED, describe(schema));
      // global types belong to the schema; other names are the built-ins'
      assertSame(schema, schema.getType("Code").getSchema());
      // integer is not declared in this schema, and resolves to a built-in type with id 27.
      assertEquals(27, ((XsdSimpleType) schema.getType("integer")).getTypeId());

      // a document that is not a schema gives no schema
      assertNull(read("a.xml", "<a/>"));
   }

   @Test
   public void writtenSchemaReadsBackTheSame() throws Exception
   {
      XmlSchema schema = read("s.xsd", SCHEMA);
      File written = new File(folder.getRoot(), "w.xsd");
      try (OutputStream out = new FileOutputStream(written))
      {
         XmlWriter.writeXML(schema.toNode(), out);
      }
      // a valid XML Schema for the JDK's validator
      SchemaFactory.newInstance(XmlSchema.XSD_NAMESPACE).newSchema(written);

      // Reading the written file must give the same description and keep the appinfo element's
      // namespace.
      XmlSchema read = read("w.xsd", null);
      assertEquals(EXPECTED, describe(read));
      assertEquals("urn:sdf", read.getDefaultRootElement().getExternalNodes().item(0).getNamespaceURI());
   }
}
