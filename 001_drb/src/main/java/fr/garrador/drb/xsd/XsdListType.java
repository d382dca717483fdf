package fr.garrador.drb.xsd;

/**
 * A list simple type (type id 10): a space separated list of values of its item type.
 */
public class XsdListType extends XsdSimpleType
{
   private XsdSimpleType itemType;

   /**
    * @param item_type the type of the items.
    * @param name the type name, null for an anonymous type.
    */
   public XsdListType(XsdSimpleType item_type, String name)
   {
      super(name);
      itemType = item_type;
   }

   public int getTypeId()
   {
      // Fixed at 10, a slot null in the XsdAtomicType table, so getTypeName gives null for it.
      return 10;
   }

   public XsdSimpleType getItemType()
   {
      return itemType;
   }
}
