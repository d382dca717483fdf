package fr.garrador.drb.xsd;

/**
 * A complex type: a content model of elements, and the type of the value when the element also
 * holds one (mixed content).
 */
public class XsdComplexType extends XsdType
{
   protected XsdAttributeGroup attributes;

   /**
    * XsdFactory never leaves this null: a type without a sequence gets an empty one.
    */
   protected XsdModelGroup content;

   protected XsdSimpleType datatype;

   /** 1: the content is derived from the model group alone (the only kind built and read). */
   protected int derivation;

   /**
    * @param name the type name, null for an anonymous type.
    * @param attributes the attributes, null when none.
    * @param content the model group of the child elements.
    * @param datatype the type of the element's value, null when it holds none.
    * @param derivation 1.
    */
   public XsdComplexType(String name, XsdAttributeGroup attributes, XsdModelGroup content,
      XsdSimpleType datatype, int derivation)
   {
      super(name);
      this.attributes = attributes;
      this.content = content;
      this.datatype = datatype;
      this.derivation = derivation;
   }

   public XsdComplexType getStructure()
   {
      // Overrides XsdType.getStructure, which gives null, so a non-null result marks a complex
      // type.
      return this;
   }

   public XsdModelGroup getComplexContent()
   {
      return content;
   }

   public XsdSimpleType getDatatype()
   {
      return datatype;
   }
}
