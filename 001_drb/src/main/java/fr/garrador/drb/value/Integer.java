package fr.garrador.drb.value;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * An arbitrary precision integer (type 27).
 */
public class Integer extends AbstractNumeric
{
   private final BigInteger value;

   public Integer(BigInteger value)
   {
      this.value = value;
   }

   public int getType()
   {
      return 27;
   }

   public BigInteger integerValue()
   {
      return value;
   }

   protected BigDecimal decimalValue()
   {
      return new BigDecimal(value);
   }

   /** The two's-complement bytes, as short as they can be. */
   public byte[] getFormattedBuffer()
   {
      // 255 gives {0x00, 0xFF} and -1 gives {0xFF}: the sign bit sets the length, not a fixed type
      // width.
      return value.toByteArray();
   }
}
