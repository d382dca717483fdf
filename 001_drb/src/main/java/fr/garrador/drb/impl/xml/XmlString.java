package fr.garrador.drb.impl.xml;

import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * XML string utility object.
 * <p> This class includes static decoding method for the predefined references.
 * </p>
 *
 */
public class XmlString {

   /**
    * Associative table 'Predefined reference' -> 'Decoding string'.
    */
   static HashMap predefined_entities_decode;

   /**
    * Associative table 'Decoded string' -> 'Predefined reference'.
    */
   static HashMap predefined_entities_encode;

   static {
      // Each decode key is used verbatim in a regex, so new keys must not contain regex
      // metacharacters.
      predefined_entities_decode = new HashMap();
      predefined_entities_decode.put("&gt;", ">");
      predefined_entities_decode.put("&lt;", "<");
      predefined_entities_decode.put("&amp;", "&");
      predefined_entities_decode.put("&quot;", "\"");
      predefined_entities_decode.put("&apos;", "'");

      predefined_entities_encode = new HashMap();
      predefined_entities_encode.put(">", "&gt;");
      predefined_entities_encode.put("<", "&lt;");
      predefined_entities_encode.put("&", "&amp;");
      predefined_entities_encode.put("\"", "&quot;");
      predefined_entities_encode.put("'", "&apos;");
   }
   
   /**
    * Decodes a string.
    * <p>Resolves all references between '<code>&</code>' and '<code>;</code>'
    * that represents an internal unicode value or a predefined reference. This
    * method delegates it's work to several private methods according to the
    * type of reference.</p>
    * 
    * @param input the string to decode.
    * 
    * @return the decoded string.
    */
   public static String decode(final String input) {
      // Predefined and character references are resolved in one pass, so a reference formed by
      // decoding, as "&#65;" from "&amp;#65;", stays text. Unlike encode, a null input is not
      // handled here.
      return decodePredefinedRef(input);
   }

   /**
    * Encodes a string.
    * <p>Replaces all characters that represents a predefined reference by it's
    * reference, and new lines by a character reference.</p>
    * 
    * @param str the string to encode.
    * 
    * @return the encoded string.
    */
   public static String encode(final String str) {
      if (str == null) {
         return null;
      }

      char[] str_array = str.toCharArray();
      String xml_str = "";
      // Each source char is examined once, so an '&' produced by an earlier replacement is never
      // escaped a second time.
      for (int index = 0; index < str_array.length; index++) {
         if (str_array[index] == '&') {
            xml_str += "&amp;";
         } else if (str_array[index] == '"') {
            xml_str += "&quot;";
         } else if (str_array[index] == '\'') {
            xml_str += "&apos;";
         } else if (str_array[index] == '<') {
            xml_str += "&lt;";
         } else if (str_array[index] == '>') {
            xml_str += "&gt;";
         } else if (str_array[index] == '\n') {
            // Only '\n' becomes a character reference; '\r' and other control characters are
            // copied unchanged. decodeCharRef turns "&#10;" back into a newline.
            xml_str += "&#10;";
         } else {
            xml_str += String.valueOf(str_array[index]);
         }
      }

      return xml_str;
   }

   /**
    * Decodes the predefined references of a string.
    * <p>Replaces the predefined references by their decoding string, and the
    * character references by their character.</p>
    * 
    * @param input the string that has predefined references to decode.
    * 
    * @return the decoded string.
    */
   private static String decodePredefinedRef(final String input) {
      Iterator it;

      // create regexp
      String regexp = "";
      // The keys become regex alternatives. None holds a metacharacter and none is a prefix of
      // another, so the HashMap iteration order does not change what matches. The character
      // references are the last alternatives.
      for (it = predefined_entities_decode.keySet().iterator();
            it.hasNext();) {
         regexp += (String) it.next();
         if (it.hasNext()) {
            regexp += "|";
         }
      }
      regexp += "|&#[0-9]+;|&#x[0-9a-fA-F]+;";

      // decode predefined and character references
      Pattern pattern = Pattern.compile(regexp);
      Matcher matcher = pattern.matcher(input);
      StringBuilder buffer = new StringBuilder();
      while (matcher.find()) {
         String group = matcher.group();
         String decoded = (String) predefined_entities_decode.get(group);
         if (decoded == null) {
            decoded = decodeCharRef(group);
         }
         // Scanning goes on after the replaced reference, so decoded text is never decoded again.
         // A decoded '$' or '\' would otherwise be read as a group reference or an escape.
         matcher.appendReplacement(buffer, Matcher.quoteReplacement(decoded));
      }
      matcher.appendTail(buffer);
      return buffer.toString();
   }

   /**
    * Decodes the internal unicode references of a string.
    * <p>Implements decoding rules defined by the XML specification.</p>
    * 
    * @param input the string that has internal unicode references to decode.
    * 
    * @return the decoded string.
    */
   private static String decodeCharRef(final String input) {
      String regexp = "(&#[0-9]+;)|(&#x[0-9a-fA-F]+;)";

      // decodes internal unicode references
      Pattern pattern = Pattern.compile(regexp);
      Matcher matcher = pattern.matcher(input);
      StringBuilder buffer = new StringBuilder();
      while (matcher.find()) {
         String group = matcher.group();

         char char_to_decode_1;
         // Only a lowercase 'x' marks the hex form, as in the pattern; the decimal form never
         // contains an 'x'.
         if (group.indexOf('x') == -1) {
            int pos_1 = group.indexOf('#');

            String string_to_decode_1 =
               group.substring(pos_1 + 1, group.length() - 1);
            char_to_decode_1 = (char) Integer.parseInt(string_to_decode_1, 10);
         } else {
            int pos_1 = group.indexOf('x');

            String string_to_decode_1 =
               group.substring(pos_1 + 1, group.length() - 1);
            // Example: "&#x41;" gives "41", parsed in radix 16 to 65, which is 'A'. The cast keeps
            // only the low 16 bits, and digit strings beyond the int range make parseInt throw
            // NumberFormatException.
            char_to_decode_1 =
               (char) Integer.parseInt(string_to_decode_1, 16);
         }

         // A decoded '$' or '\' would otherwise be read by appendReplacement as a group reference
         // or an escape, so the replacement is quoted. Scanning goes on after the reference, so a
         // decoded '&' never starts a new one.
         matcher.appendReplacement(buffer,
            Matcher.quoteReplacement(new String(new char[]{char_to_decode_1})));
      }
      matcher.appendTail(buffer);
      return buffer.toString();
   }
}
