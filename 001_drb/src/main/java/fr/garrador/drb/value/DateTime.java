package fr.garrador.drb.value;

import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A dateTime (type 8), kept in its xs:dateTime lexical form: date, time, optional fraction of
 * second and optional time zone.
 */
public class DateTime extends AbstractValue
{
   /**
    * Group 1 is the date and time without the zone, the part LocalDateTime parses. The pattern
    * alone would let a month 13 or a 30 February through.
    */
   private static final Pattern LEXICAL = Pattern.compile("(-?\\d{4,}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?)(Z|[+-]\\d{2}:\\d{2})?");

   private final java.lang.String lexical;

   /**
    * From an xs:dateTime lexical form such as 2020-01-02T03:04:05.5+01:00; IllegalArgumentException
    * when it is not one.
    */
   public DateTime(java.lang.String lexical) throws IllegalArgumentException
   {
      Matcher matcher = LEXICAL.matcher(lexical);
      try
      {
         if(!matcher.matches())
            throw new IllegalArgumentException("Not an xs:dateTime: " + lexical);
         // checks the field ranges
         LocalDateTime.parse(matcher.group(1));
      }
      catch (DateTimeParseException e)
      {
         throw new IllegalArgumentException("Not an xs:dateTime: " + lexical, e);
      }
      // The text is kept exactly as given. Equality compares it, so the same instant written with
      // another zone is a different value.
      this.lexical = lexical;
   }

   public int getType()
   {
      return 8;
   }

   public java.lang.String toString()
   {
      return lexical;
   }
}
