package fr.garrador.drb.value;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * A string (type 7). Its trimmed text converts to the types whose lexical form it is.
 */
public class String extends AbstractValue implements ValueFormat
{
   private final java.lang.String value;

   public String(java.lang.String value)
   {
      this.value = value;
   }

   public int getType()
   {
      return 7;
   }

   /**
    * Boolean from "true", "false", "1", "0"; dateTime from an xs:dateTime form; float, double and
    * decimal from a decimal number (no exponent for decimal); the integral types from an integer.
    */
   protected Value convertOther(int type) throws ClassCastException
   {
      // Surrounding whitespace is dropped before every conversion, so " 42 " converts to 42;
      // toString keeps the spaces.
      java.lang.String lexical = value.trim();

      switch (type)
      {
         case 1:
            // Only these four spellings, case-sensitive: "TRUE" or "yes" fails.
            if(lexical.equals("true") || lexical.equals("1"))
               return new Boolean(true);
            if(lexical.equals("false") || lexical.equals("0"))
               return new Boolean(false);
            throw cannotConvert(type);
         case 8:
            try
            {
               return new DateTime(lexical);
            }
            catch (IllegalArgumentException e)
            {
               throw cannotConvert(type);
            }
         case 26:
            // The exponent check applies to decimal only; float and double go straight to the
            // parse.
            if(lexical.indexOf('e') >= 0 || lexical.indexOf('E') >= 0)
               throw cannotConvert(type);
            // fall through
         case 6:
         case 9:
            return fromDecimal(AbstractNumeric.decimal(lexical), type);
         default:
            try
            {
               // Integers only: "2.0" fails even for int. Types with no number form parse here
               // first and then fail in fromDecimal.
               return fromDecimal(new BigDecimal(new BigInteger(lexical)), type);
            }
            catch (NumberFormatException e)
            {
               throw cannotConvert(type);
            }
      }
   }

   public java.lang.String toString()
   {
      return value;
   }

   /** The characters as ISO-8859-1 bytes, one per character. */
   public byte[] getFormattedBuffer()
   {
      return value.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
   }
}
