package fr.garrador.drb;

/**
 * A node of the DRB data model: an item with attributes and ordered children.
 */
public interface DrbNode extends DrbItem
{
   DrbAttributeList getAttributes();

   void setAttributes(DrbAttributeList attributes) throws UnsupportedOperationException;

   /** The attribute of that local name, or null. */
   DrbAttribute getAttribute(String name);

   /**
    * May be null; DrbAbstractNode then counts no children.
    */
   DrbNodeList getChildren();

   /**
    * Null for a root.
    */
   DrbNode getParent();

   String getPath();

   DrbNode appendChild(DrbNode node) throws NullPointerException, UnsupportedOperationException;

   boolean hasChild();

   /** The child of that name and 1-based occurrence, or null. */
   DrbNode getNamedChild(String name, int occurence);

   DrbNode getFirstChild();

   DrbNode getLastChild();

   /** The child at that 0-based index. */
   DrbNode getChildAt(int index);

   int getChildrenCount();
}
