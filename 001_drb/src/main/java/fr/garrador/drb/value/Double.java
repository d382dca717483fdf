/*
 * Wraps a double (type 9); conversions to other types go through the decimal value of its Java
 * lexical form.
 */
package fr.garrador.drb.value;

import java.math.BigDecimal;

/**
 * A double (type 9); its lexical form is Java's.
 */
public class Double extends AbstractNumeric
{
   private final double value;

   public Double(double value)
   {
      this.value = value;
   }

   public int getType()
   {
      return 9;
   }

   /**
    * Parsing toString gives the shortest decimal, so 0.1 gives exactly 0.1; NaN or an infinity
    * makes decimal throw ClassCastException.
    */
   protected BigDecimal decimalValue()
   {
      return decimal(toString());
   }

   /**
    * Casts directly instead of going through decimalValue, so NaN gives 0 rather than an
    * exception.
    */
   public long longValue()
   {
      return (long) value;
   }

   public double doubleValue()
   {
      return value;
   }

   public java.lang.String toString()
   {
      return java.lang.Double.toString(value);
   }

   public byte[] getFormattedBuffer()
   {
      return toBytes(java.lang.Double.doubleToLongBits(value), 8);
   }
}
