package fr.garrador.drb;

/**
 * An attribute item (item type 2).
 */
public interface DrbAttribute extends DrbItem
{
   /**
    * DrbDefaultAttribute always answers true.
    */
   boolean isSpecified();
}
