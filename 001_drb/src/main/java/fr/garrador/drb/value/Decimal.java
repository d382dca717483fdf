package fr.garrador.drb.value;

import java.math.BigDecimal;

/**
 * An arbitrary precision decimal (type 26).
 */
public class Decimal extends AbstractNumeric
{
   private final BigDecimal value;

   public Decimal(BigDecimal value)
   {
      this.value = value;
   }

   public int getType()
   {
      return 26;
   }

   protected BigDecimal decimalValue()
   {
      // Returned as held, not copied; BigDecimal is immutable.
      return value;
   }

   /** The bytes of the lexical form (ISO-8859-1). */
   public byte[] getFormattedBuffer()
   {
      // One byte per character of the lexical form.
      return toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
   }
}
