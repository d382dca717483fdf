/*
 * Wraps a 64-bit signed long (type 5), converting through its exact decimal value.
 */
package fr.garrador.drb.value;

import java.math.BigDecimal;

/**
 * A long (type 5).
 */
public class Long extends AbstractNumeric
{
   private final long value;

   public Long(long value)
   {
      this.value = value;
   }

   public int getType()
   {
      return 5;
   }

   protected BigDecimal decimalValue()
   {
      return BigDecimal.valueOf(value);
   }

   /**
    * Eight bytes, most significant first: 1 gives seven zero bytes then 01.
    */
   public byte[] getFormattedBuffer()
   {
      return toBytes(value, 8);
   }
}
