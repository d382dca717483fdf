package fr.garrador.drb.value;

import java.math.BigDecimal;

/**
 * Base of the numeric values: they convert through their exact decimal value.
 */
public abstract class AbstractNumeric extends AbstractValue implements Numeric, ValueFormat
{
   /** The exact value as a decimal number. */
   protected abstract BigDecimal decimalValue();

   public long longValue()
   {
      // The fraction is dropped, so 2.9 gives 2. A value past the long range keeps only its low 64
      // bits.
      return decimalValue().longValue();
   }

   public double doubleValue()
   {
      return decimalValue().doubleValue();
   }

   protected Value convertOther(int type) throws ClassCastException
   {
      return fromDecimal(decimalValue(), type);
   }

   /** The lexical form: the decimal value without exponent. */
   public java.lang.String toString()
   {
      // A value scaled as 1E+3 prints as "1000".
      return decimalValue().toPlainString();
   }

   /**
    * A decimal number from its lexical form; ClassCastException when it is not a finite number.
    */
   static BigDecimal decimal(java.lang.String lexical) throws ClassCastException
   {
      try
      {
         // Exponent forms such as "1e3" are accepted. "NaN", "INF" and empty text throw.
         return new BigDecimal(lexical);
      }
      catch (NumberFormatException e)
      {
         throw new ClassCastException("\"" + lexical + "\" is not a finite decimal number");
      }
   }

   /**
    * The low width bytes of bits, big-endian.
    */
   static byte[] toBytes(long bits, int width)
   {
      byte[] buffer = new byte[width];
      for (int i = width - 1; i >= 0; i--)
      {
         // For example, toBytes(0x1234, 2) gives {0x12, 0x34}. With width over 8, the sign-filling
         // shift pads with 0x00 or 0xFF.
         buffer[i] = (byte) bits;
         bits >>= 8;
      }
      return buffer;
   }
}
