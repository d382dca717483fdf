package fr.garrador.drb.query;

import fr.garrador.drb.DrbSequence;

/**
 * A query expression.
 */
public interface Expression
{
   /**
    * Evaluates the expression in the context.
    *
    * @return The resulting sequence
    */
   DrbSequence evaluate(DynamicContext context);
}
