package fr.garrador.drb;

/**
 * A sequence of attributes.
 */
public interface DrbAttributeList extends DrbSequence
{
   /**
    * In DrbDefaultAttributeList, the item of getItem cast to DrbAttribute.
    */
   DrbAttribute item(int index);
}
