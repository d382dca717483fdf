package fr.garrador.drb.xsd;

/**
 * A type of an XML Schema: simple or complex.
 */
public abstract class XsdType
{
   protected String name;

   protected String targetNamespace = null;

   /** The schema holding this type as a global type, null otherwise. */
   protected XmlSchema schema = null;

   protected XsdType(String name)
   {
      this.name = name;
   }

   public String getName()
   {
      return name;
   }

   public String getTargetNamespace()
   {
      return targetNamespace;
   }

   public void setTargetNamespace(String namespace_uri)
   {
      targetNamespace = namespace_uri;
   }

   /** The complex type, or null for a simple type. */
   public XsdComplexType getStructure()
   {
      // XsdComplexType overrides this to return itself.
      return null;
   }

   /**
    * XsdFactory sets this for every type it reads, anonymous ones too, and only once open ends.
    */
   public XmlSchema getSchema()
   {
      return schema;
   }
}
