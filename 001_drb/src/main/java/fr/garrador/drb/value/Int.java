/*
 * Wraps a 32-bit signed int (type 4), converting through its exact decimal value.
 */
package fr.garrador.drb.value;

import java.math.BigDecimal;

/**
 * An int (type 4).
 */
public class Int extends AbstractNumeric
{
   private final int value;

   public Int(int value)
   {
      this.value = value;
   }

   public int getType()
   {
      return 4;
   }

   protected BigDecimal decimalValue()
   {
      return BigDecimal.valueOf(value);
   }

   /**
    * Four bytes, most significant first: 258 gives 00 00 01 02.
    */
   public byte[] getFormattedBuffer()
   {
      return toBytes(value, 4);
   }
}
