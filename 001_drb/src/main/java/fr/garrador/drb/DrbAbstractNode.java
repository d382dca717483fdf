package fr.garrador.drb;

import fr.garrador.drb.value.Value;
import fr.garrador.drb.xsd.Namespace;

/**
 * Base of the node implementations. A subclass gives the name, namespace, value, children,
 * attributes and parent; the child access, the path and the content are derived from them here.
 * The mutators throw UnsupportedOperationException unless a subclass overrides them.
 */
public abstract class DrbAbstractNode implements DrbNode
{
   /** The namespace bindings declared on this node, null when none */
   private Namespace namespaceBindings = null;

   /**
    * Item type 1 stands for a node, as listed in DrbItem.
    */
   public int getItemType()
   {
      return 1;
   }

   public void rename(String name) throws NullPointerException, UnsupportedOperationException
   {
      throw new UnsupportedOperationException("Cannot rename the node " + getName());
   }

   public void setNamespaceURI(String namespace_uri) throws NullPointerException, UnsupportedOperationException
   {
      throw new UnsupportedOperationException("Cannot change the namespace of the node " + getName());
   }

   public Value setValue(Value value) throws NullPointerException, ClassCastException, UnsupportedOperationException
   {
      throw new UnsupportedOperationException("Cannot set the value of the node " + getName());
   }

   public void setAttributes(DrbAttributeList attributes) throws UnsupportedOperationException
   {
      throw new UnsupportedOperationException("Cannot set the attributes of the node " + getName());
   }

   public DrbNode appendChild(DrbNode node) throws NullPointerException, UnsupportedOperationException
   {
      throw new UnsupportedOperationException("Cannot append a child to the node " + getName());
   }

   /**
    * Adds a node as the last child of this node without taking it from its own parent: the node
    * keeps its parent, path and index.
    */
   public void appendReference(DrbNode node) throws NullPointerException, UnsupportedOperationException
   {
      throw new UnsupportedOperationException("Cannot append a reference to the node " + getName());
   }

   /**
    * Attributes are compared by getName(), and those with a null name are skipped. A node without
    * an attribute list gives null.
    */
   public DrbAttribute getAttribute(String name)
   {
      DrbAttributeList attributes = getAttributes();
      if(attributes == null)
         return null;
      for(int i = 0; i < attributes.getLength(); i++)
      {
         DrbAttribute attribute = attributes.item(i);
         if((attribute != null) && (attribute.getName() != null) && attribute.getName().equals(name))
            return attribute;
      }
      return null;
   }

   public boolean hasChild()
   {
      return getChildrenCount() > 0;
   }

   /**
    * occurence is 1-based. Since count reaches 1 at the first match, 0 or a negative value never
    * matches. A null name gives null.
    */
   public DrbNode getNamedChild(String name, int occurence)
   {
      DrbNodeList children = getChildren();
      if((children == null) || (name == null))
         return null;
      int count = 0;
      for(int i = 0; i < children.getLength(); i++)
      {
         DrbNode child = children.item(i);
         // count only grows on children of that name, so it is the occurrence of this child among
         // them.
         if((child != null) && name.equals(child.getName()) && (++count == occurence))
            return child;
      }
      return null;
   }

   public DrbNode getFirstChild()
   {
      return getChildAt(0);
   }

   public DrbNode getLastChild()
   {
      // With no children the index is -1, which DrbNodeList.item gives as null.
      return getChildAt(getChildrenCount() - 1);
   }

   public DrbNode getChildAt(int index)
   {
      DrbNodeList children = getChildren();
      if(children == null)
         return null;
      return children.item(index);
   }

   public int getChildrenCount()
   {
      DrbNodeList children = getChildren();
      if(children == null)
         return 0;
      return children.getLength();
   }

   /**
    * The 1-based position of this node among the children of its parent having its name; 1 without
    * a parent.
    */
   public int getIndex()
   {
      DrbNode parent = getParent();
      if(parent == null)
         return 1;
      DrbNodeList siblings = parent.getChildren();
      int index = 1;
      for(int i = 0; (siblings != null) && (i < siblings.getLength()); i++)
      {
         DrbNode sibling = siblings.item(i);
         // Siblings are compared by identity, so only this very node ends the count.
         if(sibling == this)
            return index;
         if((sibling != null) && (sibling.getName() != null) && sibling.getName().equals(getName()))
            index++;
      }
      // This node is not among its parent's children.
      return 1;
   }

   /**
    * The path of the parent followed by "/" and the name, with "[n]" when the node is the n-th
    * (n &gt; 1) of its name among its siblings. Example: "/root/child[2]".
    */
   public String getPath()
   {
      DrbNode parent = getParent();
      // A root gives "", so every path starts with "/".
      String path = (parent == null)? "" : parent.getPath();
      // A parent path already ending with "/", as the root "/" of a FileNode, gets no second one.
      if(!path.endsWith("/"))
         path += "/";
      path += getName();
      int index = getIndex();
      // "[1]" is left out: "/root/child" is the first child of that name.
      if(index > 1)
         path += "[" + index + "]";
      return path;
   }

   /**
    * The content of the node: its children then its value, if any.
    */
   public DrbSequence getContent()
   {
      // The children come first and the value last: an element with two children and text gives
      // [child, child, value].
      DrbDefaultSequence content = new DrbDefaultSequence(getChildren());
      Value value = getValue();
      if(value != null)
         content.addItem(value);
      return content;
   }

   public Namespace getNamespaceBindings()
   {
      return namespaceBindings;
   }

   /**
    * Allowed on every node, since the bindings are kept in this class.
    */
   public void setNamespaceBindings(Namespace bindings) throws UnsupportedOperationException
   {
      namespaceBindings = bindings;
   }
}
