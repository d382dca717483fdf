package fr.garrador.drb.value;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Base of the value classes: the DrbItem part of a value (item type 3, no name, no namespace, the
 * value itself, not mutable), equality by type and lexical form, and the shared conversion rules.
 * Beware: in this package String, Boolean, Integer... name the value classes, not java.lang's.
 */
public abstract class AbstractValue implements Value
{
   /**
    * A value is its own item: no name, no namespace, item type 3; the setters below always refuse.
    */
   public java.lang.String getName()
   {
      return null;
   }

   public void rename(java.lang.String name) throws NullPointerException, UnsupportedOperationException
   {
      throw new UnsupportedOperationException("A value has no name");
   }

   public int getItemType()
   {
      return 3;
   }

   public java.lang.String getNamespaceURI()
   {
      return null;
   }

   public void setNamespaceURI(java.lang.String namespace_uri) throws NullPointerException, UnsupportedOperationException
   {
      throw new UnsupportedOperationException("A value has no namespace");
   }

   public Value getValue()
   {
      return this;
   }

   public Value setValue(Value value) throws NullPointerException, ClassCastException, UnsupportedOperationException
   {
      throw new UnsupportedOperationException("Values are not mutable");
   }

   /**
    * Same type gives this value, string (7) its lexical form; other types are left to
    * convertOther.
    */
   public Value convertTo(int type) throws ClassCastException
   {
      // Returns this value itself, not a copy, so converting to its own type never fails.
      if(type == getType())
         return this;
      // Any value becomes a string of its lexical form; an array gives its elements separated by
      // single spaces.
      if(type == 7)
         return new String(toString());
      return convertOther(type);
   }

   /**
    * Converts to a type other than this value's type and string. None by default.
    */
   protected Value convertOther(int type) throws ClassCastException
   {
      throw cannotConvert(type);
   }

   protected ClassCastException cannotConvert(int type)
   {
      return new ClassCastException("Cannot convert the value \"" + this + "\" of type " + getType() + " to type " + type);
   }

   /**
    * The shared numeric conversion: the number as a value of the given numeric type. Integral types
    * need an integral number within their range; boolean (1) is true for a non-zero number.
    */
   static Value fromDecimal(BigDecimal number, int type) throws ClassCastException
   {
      switch (type)
      {
         case 1:
            // Any non-zero number is true: 0.5 and -3 both give true, and only zero at any scale,
            // such as 0.00, gives false.
            return new Boolean(number.signum() != 0);
         case 6:
            // floatValue rounds to the nearest float and gives infinity beyond the float range
            // instead of failing.
            return new Float(number.floatValue());
         case 9:
            return new Double(number.doubleValue());
         case 26:
            return new Decimal(number);
         case 2: case 3: case 4: case 5: case 11: case 12: case 13: case 14: case 27:
            // The integral types go on to the exactness and range checks below.
            break;
         default:
            throw new ClassCastException("Cannot convert the number " + number + " to type " + type);
      }
      BigInteger integer;
      try
      {
         // Fails when a fraction remains: 2.50 is refused, while 2.0 passes as 2.
         integer = number.toBigIntegerExact();
      }
      catch (ArithmeticException e)
      {
         throw new ClassCastException("Cannot convert the number " + number + " to the integral type " + type);
      }
      switch (type)
      {
         case 2:
            return new Byte((byte) inRange(integer, java.lang.Byte.MIN_VALUE, java.lang.Byte.MAX_VALUE, type));
         case 3:
            return new Short((short) inRange(integer, java.lang.Short.MIN_VALUE, java.lang.Short.MAX_VALUE, type));
         case 4:
            return new Int((int) inRange(integer, java.lang.Integer.MIN_VALUE, java.lang.Integer.MAX_VALUE, type));
         case 5:
            return new Long(inRange(integer, java.lang.Long.MIN_VALUE, java.lang.Long.MAX_VALUE, type));
         case 11:
            return new UnsignedByte((short) inRange(integer, 0, 0xFF, type));
         case 12:
            return new UnsignedShort((int) inRange(integer, 0, 0xFFFF, type));
         case 13:
            return new UnsignedInt(inRange(integer, 0, 0xFFFFFFFFL, type));
         case 14:
            // Not through inRange, as 0 to 2^64-1 does not fit in a long; a bitLength over 64
            // means 2^64 or more.
            if(integer.signum() < 0 || integer.bitLength() > 64)
               throw new ClassCastException("The number " + integer + " is out of the range of type " + type);
            return new UnsignedLong(integer);
         default:
            // Type 27 has no bounds.
            return new Integer(integer);
      }
   }

   private static long inRange(BigInteger integer, long min, long max, int type) throws ClassCastException
   {
      // bitLength is tested first because longValue keeps only the low 64 bits: 2^64 + 1 would
      // read as 1 and pass. Long.MIN_VALUE has bitLength 63 and passes.
      if(integer.bitLength() > 63 || integer.longValue() < min || integer.longValue() > max)
         throw new ClassCastException("The number " + integer + " is out of the range of type " + type);
      return integer.longValue();
   }

   public boolean equals(Object other)
   {
      // Equal only with the same type id and lexical form: Int 1 and Long 1 differ, and so do
      // Double 0.0 and -0.0.
      return (other instanceof Value) && ((Value) other).getType() == getType() && other.toString().equals(toString());
   }

   public int hashCode()
   {
      // Built from the same two parts as equals, so equal values hash alike.
      return 31 * getType() + toString().hashCode();
   }
}
