package fr.garrador.drb.xsd;

/**
 * A built-in atomic type. Its id is the type id of its values; this class holds the one table of
 * ids and XML Schema names.
 */
public class XsdAtomicType extends XsdSimpleType
{
   /** Type id of a node without value. */
   public static final int NO_VALUE = -1;

   /** Type id of any simple type. */
   public static final int ANY_SIMPLE_TYPE = -2;

   /** The XML Schema name of each type id from 0. */
   private static final String[] NAMES =
   {
      null, "boolean", "byte", "short", "int", "long", "float", "string", "dateTime", "double",
      null, "unsignedByte", "unsignedShort", "unsignedInt", "unsignedLong", null, null, null, null,
      null, null, null, null, null, null, null, "decimal", "integer"
   };

   private int typeId;

   public XsdAtomicType(int id)
   {
      super(getTypeName(id));
      typeId = id;
      // Only built-in types get the XML Schema namespace; the two-argument constructor leaves it
      // null.
      targetNamespace = XmlSchema.XSD_NAMESPACE;
   }

   /** A type of a schema, of that name, restricting the built-in type of that id. */
   public XsdAtomicType(int id, String name)
   {
      super(name);
      typeId = id;
   }

   public int getTypeId()
   {
      return typeId;
   }

   /** The XML Schema name of a type id, null for an id without one. */
   public static String getTypeName(int id)
   {
      if (id == ANY_SIMPLE_TYPE) return "anySimpleType";
      // Negative ids, NO_VALUE included, and ids past the table give null.
      return (id >= 0 && id < NAMES.length) ? NAMES[id] : null;
   }

   /** The ids of all built-in atomic types. */
   public static int[] getTypeIds()
   {
      // Starts at 1 for ANY_SIMPLE_TYPE, which has no slot in NAMES.
      int count = 1;
      for (int i = 0; i < NAMES.length; i++) if (NAMES[i] != null) count++;
      int[] ids = new int[count];
      ids[0] = ANY_SIMPLE_TYPE;
      // Ids come out ascending after ANY_SIMPLE_TYPE; null slots such as 0 and 10 are skipped.
      for (int i = 0, j = 1; i < NAMES.length; i++) if (NAMES[i] != null) ids[j++] = i;
      return ids;
   }
}
