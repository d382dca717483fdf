package fr.garrador.drb.query;

/**
 * An error raised while evaluating an expression.
 */
public class DynamicException extends RuntimeException
{
   /** The expression being evaluated */
   private Expression expression;

   public DynamicException(Expression expression, String message)
   {
      super(message);
      this.expression = expression;
   }

   public Expression getExpression()
   {
      return expression;
   }
}
