/*
 * Holds an unsigned short (type 12) in an int, since 32768 to 65535 do not fit a short.
 */
package fr.garrador.drb.value;

import java.math.BigDecimal;

/**
 * An unsigned short (type 12), held in an int.
 */
public class UnsignedShort extends AbstractNumeric
{
   private final int value;

   public UnsignedShort(int value)
   {
      this.value = value;
   }

   public int getType()
   {
      return 12;
   }

   protected BigDecimal decimalValue()
   {
      return BigDecimal.valueOf(value);
   }

   /**
    * Only the low two bytes are written: 65535 gives FF FF.
    */
   public byte[] getFormattedBuffer()
   {
      return toBytes(value, 2);
   }
}
