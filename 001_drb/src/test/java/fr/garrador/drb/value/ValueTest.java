/*
 * Tests convertTo, getFormattedBuffer and BinaryInteger.toString across the value classes.
 * Conversion targets are given as numeric type ids, and the expected results pair each id with a
 * value class, such as 4 with Int and 27 with Integer. A refused conversion must throw
 * ClassCastException, which assertNoConversion turns into a pass.
 */
package fr.garrador.drb.value;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.junit.Test;

public class ValueTest
{
   /**
    * Fails whenever convertTo returns normally, whatever value it returns.
    */
   private static void assertNoConversion(Value value, int type)
   {
      try
      {
         value.convertTo(type);
         fail(value + " converted to " + type);
      }
      catch (ClassCastException expected)
      {
      }
   }

   @Test
   public void stringsConvertToTheTypesOfTheirLexicalForm()
   {
      // Surrounding spaces are accepted, and the number lies beyond the long range, so it must
      // keep full BigInteger precision.
      assertEquals(new BigInteger("-12345678901234567890"),
            ((Integer) new String(" -12345678901234567890 ").convertTo(27)).integerValue());
      assertEquals(new Decimal(new BigDecimal("1.5")), new String("1.5").convertTo(26));
      assertEquals(new Int(42), new String("42").convertTo(4));
      // The lexical form "1" is accepted as true, while "yes" is refused below.
      assertEquals(new Boolean(true), new String("1").convertTo(1));
      Value date = new String("2020-01-02T03:04:05").convertTo(8);
      assertEquals(8, date.getType());
      assertEquals("2020-01-02T03:04:05", date.toString());
      // Fractional seconds and a time zone offset survive the round trip back to text.
      assertEquals("2020-01-02T03:04:05.25+01:00", new String("2020-01-02T03:04:05.25+01:00").convertTo(8).toString());

      // A decimal point, letters or an exponent are each refused by the integer or decimal
      // targets, and a month of 13 is refused by the date target.
      assertNoConversion(new String("1.5"), 27);
      assertNoConversion(new String("abc"), 27);
      assertNoConversion(new String("abc"), 26);
      assertNoConversion(new String("1E5"), 26);
      assertNoConversion(new String("abc"), 8);
      assertNoConversion(new String("2020-13-02T03:04:05"), 8);
      assertNoConversion(new String("yes"), 1);
   }

   @Test
   public void numbersConvertWithinTheRangeOfTheTarget()
   {
      // -128 is the lowest byte and 255 the highest unsigned byte, so both fit; 128 and -1, one
      // step outside, are refused below.
      assertEquals(new Byte((byte) -128), new Long(-128).convertTo(2));
      assertEquals(new UnsignedByte((short) 255), new Double(255).convertTo(11));
      // A Boolean true becomes the number 1.
      assertEquals(new Long(1), new Boolean(true).convertTo(5));
      assertEquals(new Double(2.5), new Decimal(new BigDecimal("2.5")).convertTo(9));

      assertNoConversion(new Int(128), 2);
      assertNoConversion(new String("-1"), 11);
      assertNoConversion(new Integer(BigInteger.ONE.shiftLeft(64)), 14);
      // Doubles with a fraction, or NaN, are refused rather than rounded.
      assertNoConversion(new Double(2.5), 4);
      assertNoConversion(new Double(java.lang.Double.NaN), 26);
      assertNoConversion(new DateTime("2020-01-02T03:04:05"), 5);
   }

   @Test
   public void anyValueConvertsToString()
   {
      assertEquals(new String("-7"), new Short((short) -7).convertTo(7));
      assertEquals("2.5", new Float(2.5f).convertTo(7).toString());
      assertEquals("false", new Boolean(false).convertTo(7).toString());
      // The largest unsigned 64-bit value prints exactly, with no sign wrap-around.
      assertEquals("18446744073709551615", new UnsignedLong(new BigInteger("18446744073709551615")).convertTo(7).toString());
      Value array = new DefaultValueArray(4, new Value[] { new Int(1), new Int(2) });
      // The array's elements 1 and 2 become their strings joined by one space.
      assertEquals(new String("1 2"), array.convertTo(7));
   }

   @Test
   public void formattedBuffersAreBigEndianOfTheTypeWidth()
   {
      // Big-endian at the type's width: 0x0102 gives 1 then 2, int -2 gives FF FF FF FE, long 256
      // puts 1 in the seventh of eight bytes, and 1.0f gives the IEEE bits 3F 80 00 00.
      assertArrayEquals(new byte[] { 1, 2 }, new Short((short) 0x0102).getFormattedBuffer());
      assertArrayEquals(new byte[] { -1, -1, -1, -2 }, new Int(-2).getFormattedBuffer());
      assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 1, 0 }, new Long(256).getFormattedBuffer());
      // The unsigned int keeps a 4-byte width even though it is built from a long.
      assertArrayEquals(new byte[] { -1, -1, -1, -1 }, new UnsignedInt(0xFFFFFFFFL).getFormattedBuffer());
      assertArrayEquals(new byte[] { 0x3F, (byte) 0x80, 0, 0 }, new Float(1f).getFormattedBuffer());
      // é becomes the single byte E9, so this string is written one byte per character rather than
      // as the two bytes UTF-8 would use.
      assertArrayEquals(new byte[] { 'a', (byte) 0xE9 }, new String("a\u00e9").getFormattedBuffer());
   }

   @Test
   public void binaryIntegerPrintsItsLowBits()
   {
      // 22 is 10110 in 5 bits; 0x105 is 1 0000 0101, of which only the low 8 bits print, with
      // leading zeros kept.
      assertEquals("10110", new BinaryInteger(22, 5).toString());
      assertEquals("00000101", new BinaryInteger(0x105, 8).toString());
   }
}
