package fr.garrador.drb;

import fr.garrador.drb.value.Value;

/**
 * An item of the DRB data model: a node, an attribute, a value, a comment or a processing
 * instruction. Item types: 1 node, 2 attribute, 3 value, 4 comment, 5 processing instruction.
 */
public interface DrbItem
{
   String getName();

   /**
    * DrbAbstractNode throws UnsupportedOperationException. The mutable node and the attribute
    * throw NullPointerException for a null name.
    */
   void rename(String name) throws NullPointerException, UnsupportedOperationException;

   int getItemType();

   String getNamespaceURI();

   void setNamespaceURI(String namespace_uri) throws NullPointerException, UnsupportedOperationException;

   Value getValue();

   /**
    * Sets the value of the item and returns the value now held.
    */
   Value setValue(Value value) throws NullPointerException, ClassCastException, UnsupportedOperationException;
}
