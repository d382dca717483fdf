/*
 * Wraps a 16-bit signed short (type 3), converting through its exact decimal value.
 */
package fr.garrador.drb.value;

import java.math.BigDecimal;

/**
 * A short (type 3).
 */
public class Short extends AbstractNumeric
{
   private final short value;

   public Short(short value)
   {
      this.value = value;
   }

   public int getType()
   {
      return 3;
   }

   protected BigDecimal decimalValue()
   {
      return BigDecimal.valueOf(value);
   }

   /**
    * Two bytes, most significant first; the sign extends, so -1 gives FF FF.
    */
   public byte[] getFormattedBuffer()
   {
      return toBytes(value, 2);
   }
}
