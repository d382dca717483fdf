package fr.garrador.drb.value;

import java.math.BigDecimal;

/**
 * A boolean (type 1); it converts to the numeric types as 1 or 0.
 */
public class Boolean extends AbstractValue implements ValueFormat
{
   private final boolean value;

   public Boolean(boolean value)
   {
      this.value = value;
   }

   public int getType()
   {
      return 1;
   }

   protected Value convertOther(int type) throws ClassCastException
   {
      // true converts as 1 and false as 0, so to int as 1 or 0 and to double as 1.0 or 0.0.
      return fromDecimal(value ? BigDecimal.ONE : BigDecimal.ZERO, type);
   }

   public java.lang.String toString()
   {
      return java.lang.String.valueOf(value);
   }

   /** One byte, 1 or 0. */
   public byte[] getFormattedBuffer()
   {
      return new byte[] { (byte) (value ? 1 : 0) };
   }
}
