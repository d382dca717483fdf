/*
 * Wraps the Value that XsdFactory reads from an xs:documentation node, set only when constructed.
 */
package fr.garrador.drb.xsd;

import fr.garrador.drb.value.Value;

/**
 * The text of an xs:documentation.
 */
public class XsdDocumentation
{
   private Value value;

   public XsdDocumentation(Value value)
   {
      this.value = value;
   }

   public Value getValue()
   {
      return value;
   }
}
