package fr.garrador.drb.value;

import fr.garrador.drb.DrbSequence;

/**
 * An array of values (type 10), also seen as a sequence of its elements.
 */
public interface ValueArray extends Value, DrbSequence
{
   /**
    * The element count; getLength of the sequence view returns the same number.
    */
   int length();

   Value getElement(int index);

   /** The type id of the elements, -2 when they may be of any simple type. */
   int getArrayType();

   int getPriority();

   void assign(int index, Value element);

   void assign(Value value) throws ClassCastException;
}
