package fr.garrador.drb;

import fr.garrador.drb.value.ValueArray;

/**
 * An ordered sequence of items.
 */
public interface DrbSequence
{
   int getLength();

   DrbItem getItem(int index);

   void addItem(int index, DrbItem item);

   /** The values of the items, arrays flattened, nodes giving their value. */
   ValueArray atomize();
}
