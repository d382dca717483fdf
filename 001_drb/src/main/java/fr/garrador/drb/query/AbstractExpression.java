package fr.garrador.drb.query;

/**
 * Base of the expressions: the name of the kind of expression and the token it was built from.
 */
public abstract class AbstractExpression implements Expression
{
   /** The name of the kind of expression, e.g. "Element constructor" */
   protected final String expressionName;

   /** The token being checked when the expression was built */
   protected final Token token;

   public AbstractExpression(String name, Token token)
   {
      // Both values are kept as given, with no check.
      this.expressionName = name;
      this.token = token;
   }
}
