/*
 * Holds an unsigned long (type 14) in a BigInteger, since values above Long.MAX_VALUE do not fit a
 * long.
 */
package fr.garrador.drb.value;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * An unsigned long (type 14), held in a BigInteger.
 */
public class UnsignedLong extends AbstractNumeric
{
   private final BigInteger value;

   public UnsignedLong(BigInteger value)
   {
      this.value = value;
   }

   public int getType()
   {
      return 14;
   }

   protected BigDecimal decimalValue()
   {
      return new BigDecimal(value);
   }

   /**
    * longValue keeps the low 64 bits, so 2^64-1 becomes -1 and gives eight FF bytes.
    */
   public byte[] getFormattedBuffer()
   {
      return toBytes(value.longValue(), 8);
   }
}
