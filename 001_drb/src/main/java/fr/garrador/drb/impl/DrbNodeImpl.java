package fr.garrador.drb.impl;

import fr.garrador.drb.DrbNode;

/**
 * A node that gives access to its data through implementation objects.
 */
public interface DrbNodeImpl extends DrbNode
{
   /** An object of that class giving access to the node's data, or null. */
   Object getImpl(Class impl);

   /**
    * Tells whether getImpl serves that class for this node.
    */
   boolean hasImpl(Class impl);
}
