package fr.garrador.drb;

/**
 * An ordered list of nodes.
 */
public interface DrbNodeList
{
   int getLength();

   /** The node at that 0-based index, null outside the range. */
   DrbNode item(int index);
}
