package fr.garrador.drb.value;

/**
 * A numeric value.
 */
public interface Numeric extends Value
{
   /**
    * Float and Double truncate toward zero here.
    */
   long longValue();

   double doubleValue();
}
