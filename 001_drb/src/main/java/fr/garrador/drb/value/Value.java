package fr.garrador.drb.value;

import fr.garrador.drb.DrbItem;

/**
 * A typed value (item type 3). Its toString is its lexical form.
 */
public interface Value extends DrbItem
{
   /** The type id, as in the table of XsdAtomicType (10 for an array). */
   int getType();

   /** This value as the given type; ClassCastException when it cannot be converted. */
   Value convertTo(int type) throws ClassCastException;
}
