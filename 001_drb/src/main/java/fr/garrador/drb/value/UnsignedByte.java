/*
 * Holds an unsigned byte (type 11) in a short, since 128 to 255 do not fit a signed byte.
 */
package fr.garrador.drb.value;

import java.math.BigDecimal;

/**
 * An unsigned byte (type 11), held in a short.
 */
public class UnsignedByte extends AbstractNumeric
{
   private final short value;

   public UnsignedByte(short value)
   {
      this.value = value;
   }

   public int getType()
   {
      return 11;
   }

   protected BigDecimal decimalValue()
   {
      return BigDecimal.valueOf(value);
   }

   /**
    * Only the low byte is written: 200 gives the single byte C8.
    */
   public byte[] getFormattedBuffer()
   {
      return toBytes(value, 1);
   }
}
