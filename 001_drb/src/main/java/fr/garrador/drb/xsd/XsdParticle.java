package fr.garrador.drb.xsd;

/**
 * A particle of a content model: an element or a model group, with its occurrence bounds.
 * Integer.MAX_VALUE stands for "unbounded".
 */
public abstract class XsdParticle
{
   protected int minOccurs;

   protected int maxOccurs;

   protected XsdParticle(int min_occurs, int max_occurs)
   {
      minOccurs = min_occurs;
      maxOccurs = max_occurs;
   }

   public int getMinOccurs()
   {
      return minOccurs;
   }

   public int getMaxOccurs()
   {
      return maxOccurs;
   }

   /**
    * No check: negative counts or min above max are kept as given.
    */
   public void setOccurs(int min_occurs, int max_occurs)
   {
      minOccurs = min_occurs;
      maxOccurs = max_occurs;
   }
}
