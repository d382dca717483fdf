package fr.garrador.drb.query;

/**
 * A qualified name "prefix:local" or "local".
 */
public class QName
{
   private String prefix = null;
   private String localName;

   /**
    * @param name "prefix:local" or "local", each part an XML name without colon
    * @exception IllegalArgumentException if the name is not a valid qualified name
    */
   public QName(String name) throws IllegalArgumentException
   {
      if(name == null)
         throw new IllegalArgumentException("Null qualified name");
      // Only the first colon counts. "a:b:c" gives the local name "b:c", which fails the check
      // below, and ":x" fails on its empty prefix.
      int colon = name.indexOf(':');
      if(colon >= 0)
         prefix = name.substring(0, colon);
      // Without a colon, colon is -1 and the whole name becomes the local name.
      localName = name.substring(colon + 1);
      if(((prefix != null) && !isNCName(prefix)) || !isNCName(localName))
         throw new IllegalArgumentException("Invalid qualified name \"" + name + "\"");
   }

   private static boolean isNCName(String name)
   {
      // Any Unicode letter or '_' may come first. Digits, '-' and '.' are allowed only after the
      // first character.
      if(name.length() == 0 || !(Character.isLetter(name.charAt(0)) || name.charAt(0) == '_'))
         return false;
      for(int i = 1; i < name.length(); i++)
      {
         char c = name.charAt(i);
         if(!(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.'))
            return false;
      }
      return true;
   }

   /** The prefix, null without one */
   public String getPrefix()
   {
      return prefix;
   }

   public String getLocalName()
   {
      return localName;
   }

   /** The name as written, with its prefix if any */
   public String getName()
   {
      return (prefix == null)? localName : prefix + ":" + localName;
   }

   public String toString()
   {
      return getName();
   }
}
