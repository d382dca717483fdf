package fr.garrador.drb;

import fr.garrador.drb.value.Value;

import java.util.ArrayList;

/**
 * A node held in memory, fully mutable. Siblings are not managed: the sibling arguments of the
 * constructor are not kept.
 */
public class DrbDefaultMutableNode extends DrbAbstractNode
{
   /**
    * A list of child nodes; item(i) gives null outside the range.
    */
   public static class NodeList extends ArrayList<DrbNode> implements DrbNodeList
   {
      public int getLength()
      {
         return size();
      }

      public DrbNode item(int index)
      {
         if((index < 0) || (index >= size()))
            return null;
         return get(index);
      }
   }

   private String name;
   private String namespaceURI = null;
   private Value value = null;
   private DrbAttributeList attributes = null;
   private DrbNode parent = null;

   /** The 0-based position of this node in the children of its parent */
   private int index = 0;

   /** The children of this node */
   protected NodeList children = new NodeList();

   public DrbDefaultMutableNode(String name)
   {
      this.name = name;
   }

   /**
    * @param index the 0-based position of the node in the children of its parent
    */
   public DrbDefaultMutableNode(String name, DrbNode parent, int index, DrbNode previous_sibling, DrbNode next_sibling)
   {
      // The siblings are not kept, and the node is not added to the parent's children; getIndex
      // then falls back to the scan of the superclass.
      this.name = name;
      this.parent = parent;
      this.index = index;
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
      this.value = value;
      return value;
   }

   public DrbAttributeList getAttributes()
   {
      return attributes;
   }

   public void setAttributes(DrbAttributeList attributes)
   {
      this.attributes = attributes;
   }

   public DrbNodeList getChildren()
   {
      return children;
   }

   public DrbNode getParent()
   {
      return parent;
   }

   /**
    * Appends the node as last child and makes this node its parent, when the node is a
    * DrbDefaultMutableNode.
    */
   public DrbNode appendChild(DrbNode node) throws NullPointerException
   {
      if(node == null)
         throw new NullPointerException("The child shall not be null.");
      // For a DrbDefaultMutableNode, the parent and index are set before the add, so index is its
      // new position: with 2 children it gets 2. Other node types keep their own parent.
      if(node instanceof DrbDefaultMutableNode)
      {
         ((DrbDefaultMutableNode) node).parent = this;
         ((DrbDefaultMutableNode) node).index = children.size();
      }
      children.add(node);
      return node;
   }

   public void appendReference(DrbNode node) throws NullPointerException
   {
      if(node == null)
         throw new NullPointerException("The child shall not be null.");
      // Unlike appendChild, the node keeps its parent and index, so its path stays under its own
      // parent.
      children.add(node);
   }

   /**
    * Counts the same-named siblings before the recorded position of the node.
    */
   public int getIndex()
   {
      DrbNodeList siblings = (parent == null)? null : parent.getChildren();
      // The recorded index is used only when the parent really holds this node there; otherwise
      // the full scan runs.
      if((siblings == null) || (siblings.item(index) != this))
         return super.getIndex();
      // Starts at 1: a node with no same-named sibling before it has index 1.
      int same_named = 1;
      for(int i = 0; i < index; i++)
      {
         DrbNode sibling = siblings.item(i);
         if((sibling != null) && (sibling.getName() != null) && sibling.getName().equals(name))
            same_named++;
      }
      return same_named;
   }
}
