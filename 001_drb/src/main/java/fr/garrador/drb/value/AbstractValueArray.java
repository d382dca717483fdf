package fr.garrador.drb.value;

import fr.garrador.drb.DrbItem;

/**
 * Base of the value arrays (type 10): the sequence view of the elements, and the lexical form, the
 * elements' forms separated by one space.
 */
public abstract class AbstractValueArray extends AbstractValue implements ValueArray
{
   public int getType()
   {
      return 10;
   }

   public int getLength()
   {
      return length();
   }

   public DrbItem getItem(int index)
   {
      return getElement(index);
   }

   /** Assigns the item's value at index (UnsupportedOperationException for read-only arrays). */
   public void addItem(int index, DrbItem item)
   {
      // The item must not be null; its value is stored, not the item.
      assign(index, item.getValue());
   }

   public ValueArray atomize()
   {
      return this;
   }

   public java.lang.String toString()
   {
      StringBuilder buffer = new StringBuilder();
      // An empty array gives the empty string; a null element prints as null.
      int length = length();
      for (int i = 0; i < length; i++)
      {
         if(i > 0)
            buffer.append(' ');
         buffer.append(getElement(i));
      }
      return buffer.toString();
   }
}
