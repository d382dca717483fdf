package fr.garrador.drb.xsd;

/**
 * A model group: an ordered list of particles.
 */
public class XsdModelGroup extends XsdParticle
{
   /** Compositor 1 is the sequence, the only one read and written. */
   protected int compositor;

   protected XsdParticle[] particles;

   public XsdModelGroup(int min_occurs, int max_occurs, XsdParticle[] particles, int compositor)
   {
      super(min_occurs, max_occurs);
      this.particles = particles;
      this.compositor = compositor;
   }

   public int getLength()
   {
      // XsdFactory always passes an array, empty for a sequence without children.
      return particles.length;
   }

   public XsdParticle getParticle(int index)
   {
      return particles[index];
   }
}
