package fr.garrador.drb.xsd;

/**
 * A simple type: the type of a value.
 */
public abstract class XsdSimpleType extends XsdType
{
   protected XsdSimpleType(String name)
   {
      // The name is null for an anonymous type.
      super(name);
   }

   /** The type id of its values, as in the table of XsdAtomicType. */
   public abstract int getTypeId();
}
