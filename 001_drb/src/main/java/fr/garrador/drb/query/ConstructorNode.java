package fr.garrador.drb.query;

import fr.garrador.drb.DrbDefaultMutableNode;
import fr.garrador.drb.DrbNode;
import fr.garrador.drb.impl.xml.XmlFactory;
import fr.garrador.drb.xsd.Namespace;

import java.io.ByteArrayOutputStream;

import org.apache.log4j.Logger;

/**
 * This class is a DrbMutableNode used by the query module in order to create child elements for the new node which don't have any parent yet.
 * It does not allow to manage the insertion of sibling nodes. Each of this node has is namespace bindings in order to write the corresponding
 * namespace declarations.
 */
class ConstructorNode extends DrbDefaultMutableNode
{
   /** The bindings which have been declared during the inner evaluation process of this element and its children */
   private Namespace declaredNamespaces = new Namespace();
   
   /** The log4j logger */
   private static Logger logger = Logger.getLogger(ConstructorNode.class);

   /**
    * Constructor of the class
    * 
    * @param name the name of the element to construct
    */
   public ConstructorNode(String name)
   {
      // Used to build nodes that have no parent yet.
      super(name);
   } // constructor(String)

   /**
    * Constructor of the class
    * 
    * @param name the name of the element to construct
    * @param parent the parent node
    * @param index the index of the node
    * @param previous_sibling the previous sibling node
    * @param next_sibling the next sibling node
    */
   public ConstructorNode(String name, DrbNode parent, int index, DrbNode previous_sibling, DrbNode next_sibling)
   {
      super(name, parent, index, previous_sibling, next_sibling);
   } // constructor(String, DrbNode, int, DrbNode, DrbNode)

   /**
    * Access the namespace bindings already registered for the current node. These bindings are the bindings explicitely declared by the node if the
    * corresponding node is a new element node being constructed, or the bindings inherited by the parent node if the node is a leaf node (i.e.:
    * attribute node...).
    * 
    * @return The declared namespace bindings for this node
    */
   public Namespace getNamespaceBindings()
   {
      return declaredNamespaces;
   } // getNamespaceBindings()

   /**
    * Set the bindings for the namespaces valid for this node and its children
    * 
    * @param bindings The namespace bindings for this node
    * @exception UnsupportedOperationException If the operation is not supported by the current implementation of {@link DrbNode}
    */
   public void setNamespaceBindings(Namespace bindings) throws UnsupportedOperationException
   {
      // Stores what cloneNamespace returns rather than the passed object; a null argument leaves
      // the current bindings unchanged.
      if(bindings != null) declaredNamespaces = bindings.cloneNamespace();
   } // setNamespaceBindings()

   /**
    * Checks whether the node has at least one child node
    * 
    * @return <B>true</B> if the node has at least one child, <B>false<B> otherwise
    */
   public boolean hasChild()
   {
      if ((children != null) && (children.getLength() > 0))
      {
         // Non null list of children
         return true;
      }
      else
      {
         return false;
      }
   } // hasChild()

   /**
    * Get the child of a given name and a given occurrence.
    * 
    * @param name the name of the child to get
    * @param occurence the occurrence of the child node in the ordered list of child nodes having this name
    * @return a node or null if no corresponding node has been found.
    */
   public DrbNode getNamedChild(String name, int occurence)
   {
      // Occurrence counting is 1-based. A null name or an occurrence of 0 or less is logged and
      // null is returned, because no exception is raised here.
      if ((name == null) || (occurence <= 0))
      {
         // Cannot raise an exception but log it
         logger.error("ConstructorNode.getNamedChild(): Invalid parameter (name=\"" + name + "\", occurence=" + occurence);
         return null;
      }
      if (children == null)
         return null;

      int currentOccurence = 0;
      DrbNode child;
      for (int inode = 0; inode < children.size(); inode++)
      {
         child = children.item(inode);
         // Null children are skipped with a warning and never count toward the occurrence.
         if (child == null)
         {
            logger.warn("Child #" + (inode + 1) + " is null " + "(index starts from 1).");
         }
         else
         {
            // Only count nodes having the searched name
            String currentName = child.getName();
            if ((currentName != null) && currentName.equals(name))
               currentOccurence++;

            // Return the node only if the occurence matches the one searched
            if (currentOccurence == occurence)
               return child;
         } // else has a valid child
      } // foreach child

      return null;
   } // getNamedChild(String, int)

   /**
    * Get the first child of the current node.
    * 
    * @return The first child item, null if the node has no children list.
    */
   public DrbNode getFirstChild()
   {
      if(children != null)
      {
         // The result is null only when there is no children list; an empty list is still passed
         // to item(0).
         return children.item(0);
      } // valid children
      return null;
   } // getFirstChild()

   /**
    * Get the last child of the current node.
    * 
    * @return The last child item, null if the node has no children list.
    */
   public DrbNode getLastChild()
   {
      if(children != null)
      {
         // Same rule as getFirstChild, using the index getLength() - 1.
         return children.item(children.getLength() - 1);
      } // valid children
      return null;
   } // getLastChild()

   /**
    * Get the child of the current node at the corresponding index.
    * 
    * @param index The index of the node to get. Must be less than the total number of children of the current result.
    * @return The child item.
    */
   public DrbNode getChildAt(int index)
   {
      if(children != null)
      {
         // The index is 0-based and is not range-checked here.
         return children.item(index);
      } // valid children
      return null;
   } // getChildAt()

   /**
    * Get the total number of children of the current node
    * 
    * @return The total number of children (not the number of descendants).
    */
   public int getChildrenCount()
   {
      if(children != null)
      {
         return children.getLength();
      } // valid children
      return 0;
   } // getChildrenCount()

   public String toString()
   {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      // Serializes the node and its children as XML, and decodes the bytes with the platform
      // default charset.
      XmlFactory.writeXML(this,stream);
      return stream.toString();
   } // toString()
}
