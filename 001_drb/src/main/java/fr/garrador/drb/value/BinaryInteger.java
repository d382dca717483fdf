package fr.garrador.drb.value;

/**
 * An integer printed in binary, for logs.
 */
public class BinaryInteger
{
   private final long value;
   private final int bitCount;

   public BinaryInteger(long value, int bit_count)
   {
      this.value = value;
      this.bitCount = bit_count;
   }

   /** The bitCount low bits of the value, most significant first. */
   public java.lang.String toString()
   {
      char[] digits = new char[bitCount];
      for (int i = 0; i < bitCount; i++)
      {
         // Positions at or past 64 have no bit in a long and print 0, so a bit count of 70 gives
         // six leading zeros. The bit count must not be negative.
         digits[bitCount - 1 - i] = (i < 64 && ((value >>> i) & 1) != 0) ? '1' : '0';
      }
      return new java.lang.String(digits);
   }
}
