/*
 * Wraps a signed byte (type 2), which converts through its exact decimal value.
 */
package fr.garrador.drb.value;

import java.math.BigDecimal;

/**
 * A byte (type 2).
 */
public class Byte extends AbstractNumeric
{
   private final byte value;

   public Byte(byte value)
   {
      this.value = value;
   }

   public int getType()
   {
      return 2;
   }

   protected BigDecimal decimalValue()
   {
      return BigDecimal.valueOf(value);
   }

   /**
    * toBytes keeps the low byte, so -1 gives the single byte 0xFF.
    */
   public byte[] getFormattedBuffer()
   {
      return toBytes(value, 1);
   }
}
