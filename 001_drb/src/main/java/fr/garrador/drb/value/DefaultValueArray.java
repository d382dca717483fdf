package fr.garrador.drb.value;

/**
 * An array of values held in a Java array.
 */
public class DefaultValueArray extends AbstractValueArray
{
   private final int arrayType;
   private Value[] elements;

   public DefaultValueArray(int array_type, Value[] elements)
   {
      this.arrayType = array_type;
      // The array is held as given, not copied: writes through assign show in the caller's array
      // too.
      this.elements = elements;
   }

   public int length()
   {
      return elements.length;
   }

   public Value getElement(int index)
   {
      return elements[index];
   }

   public int getArrayType()
   {
      return arrayType;
   }

   public int getPriority()
   {
      return 0;
   }

   /** Sets the element, converted to the array type unless that is any simple type (-2). */
   public void assign(int index, Value element)
   {
      // A failed conversion throws ClassCastException before the store, so the old element stays.
      elements[index] = arrayType < 0 ? element : element.convertTo(arrayType);
   }

   /** Takes the elements of another array; ClassCastException for other values. */
   public void assign(Value value) throws ClassCastException
   {
      ValueArray array = (ValueArray) value.convertTo(10);
      // A fresh array of the source's length; each element then goes through the conversion above.
      elements = new Value[array.length()];
      for (int i = 0; i < elements.length; i++)
      {
         assign(i, array.getElement(i));
      }
   }
}
