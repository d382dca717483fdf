package fr.garrador.drb.xsd;

import fr.garrador.drb.DrbNode;

/**
 * A node held by an xs:appinfo, kept unchanged.
 */
public class XsdAppinfo
{
   private DrbNode node;

   /**
    * The node is stored as given, with no null check.
    */
   public XsdAppinfo(DrbNode node)
   {
      this.node = node;
   }

   public DrbNode getNode()
   {
      return node;
   }
}
