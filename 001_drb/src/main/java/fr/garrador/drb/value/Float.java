/*
 * Wraps a float (type 6); conversions to other types go through the decimal value of its Java
 * lexical form.
 */
package fr.garrador.drb.value;

import java.math.BigDecimal;

/**
 * A float (type 6); its lexical form is Java's.
 */
public class Float extends AbstractNumeric
{
   private final float value;

   public Float(float value)
   {
      this.value = value;
   }

   public int getType()
   {
      return 6;
   }

   /**
    * Parsing toString gives the shortest decimal, so 0.1f gives exactly 0.1; NaN or an infinity
    * makes decimal throw ClassCastException.
    */
   protected BigDecimal decimalValue()
   {
      return decimal(toString());
   }

   public long longValue()
   {
      return (long) value;
   }

   /**
    * Widening shows the binary value: 0.1f gives 0.10000000149011612.
    */
   public double doubleValue()
   {
      return value;
   }

   public java.lang.String toString()
   {
      return java.lang.Float.toString(value);
   }

   public byte[] getFormattedBuffer()
   {
      return toBytes(java.lang.Float.floatToIntBits(value), 4);
   }
}
