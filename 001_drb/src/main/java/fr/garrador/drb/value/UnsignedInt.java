/*
 * Holds an unsigned int (type 13) in a long, since values above 2147483647 do not fit an int.
 */
package fr.garrador.drb.value;

import java.math.BigDecimal;

/**
 * An unsigned int (type 13), held in a long.
 */
public class UnsignedInt extends AbstractNumeric
{
   private final long value;

   public UnsignedInt(long value)
   {
      this.value = value;
   }

   public int getType()
   {
      return 13;
   }

   protected BigDecimal decimalValue()
   {
      return BigDecimal.valueOf(value);
   }

   /**
    * Only the low four bytes are written: 4294967295 gives FF FF FF FF.
    */
   public byte[] getFormattedBuffer()
   {
      return toBytes(value, 4);
   }
}
