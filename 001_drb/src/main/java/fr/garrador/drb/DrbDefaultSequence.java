package fr.garrador.drb;

import fr.garrador.drb.query.DataResult;
import fr.garrador.drb.value.ValueArray;

import java.util.ArrayList;

/**
 * A sequence of items held in memory.
 */
public class DrbDefaultSequence implements DrbSequence
{
   private ArrayList<DrbItem> items = new ArrayList<DrbItem>();

   public DrbDefaultSequence()
   {
   }

   public DrbDefaultSequence(DrbItem singleton)
   {
      items.add(singleton);
   }

   /**
    * A sequence of the nodes of the list; empty for a null list.
    */
   public DrbDefaultSequence(DrbNodeList nodes)
   {
      // Null entries of the list are kept as null items.
      for(int i = 0; (nodes != null) && (i < nodes.getLength()); i++)
         items.add(nodes.item(i));
   }

   public int getLength()
   {
      return items.size();
   }

   public DrbItem getItem(int index)
   {
      // ArrayList.get throws IndexOutOfBoundsException outside the range, unlike DrbNodeList.item,
      // which gives null.
      return items.get(index);
   }

   public void addItem(int index, DrbItem item)
   {
      items.add(index, item);
   }

   public void addItem(DrbItem item)
   {
      items.add(item);
   }

   public ValueArray atomize()
   {
      return new DataResult(this);
   }
}
