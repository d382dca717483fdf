package fr.garrador.drb;

import fr.garrador.drb.value.Value;

/**
 * An attribute held in memory.
 */
public class DrbDefaultAttribute implements DrbAttribute
{
   private String name;
   private String namespaceURI = null;
   private Value value;

   /**
    * @param parent the node of the attribute; it is not kept, the attribute is reached from its node
    */
   public DrbDefaultAttribute(String name, Value value, DrbNode parent)
   {
      // The parent is not kept, so an attribute cannot reach its node.
      this.name = name;
      this.value = value;
   }

   public String getName()
   {
      return name;
   }

   public void rename(String name) throws NullPointerException
   {
      if(name == null)
         throw new NullPointerException("The name shall not be null.");
      this.name = name;
   }

   public int getItemType()
   {
      // Item type 2 stands for an attribute.
      return 2;
   }

   public String getNamespaceURI()
   {
      return namespaceURI;
   }

   public void setNamespaceURI(String namespace_uri)
   {
      namespaceURI = namespace_uri;
   }

   public Value getValue()
   {
      return value;
   }

   public Value setValue(Value value)
   {
      // Null is accepted, and the value given is returned as the one now held.
      this.value = value;
      return value;
   }

   public boolean isSpecified()
   {
      // Always true for this class.
      return true;
   }
}
