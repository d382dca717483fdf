package fr.garrador.drb;

/**
 * A list of attributes held in memory.
 */
public class DrbDefaultAttributeList extends DrbDefaultSequence implements DrbAttributeList
{
   public void add(DrbAttribute attribute)
   {
      addItem(attribute);
   }

   public DrbAttribute item(int index)
   {
      // Throws ClassCastException if addItem put in an item that is not an attribute.
      return (DrbAttribute) getItem(index);
   }
}
