package fr.garrador.drb.query;

/**
 * An error raised while evaluating an expression.
 */
public class DynamicException extends RuntimeException
{
   /**
    * @param expression the expression being evaluated; it is not kept, the message names the error
    */
   public DynamicException(Expression expression, String message)
   {
      // Only the message is kept; the expression is not stored.
      super(message);
   }
}
