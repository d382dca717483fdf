/*
 * Checks that a ConstructorExpression evaluates into one ConstructorNode. sample builds a p:root
 * element whose attribute and child expressions are lambdas that return fixed sequences. The tests
 * check the node's names and namespaces, attribute values kept typed or joined as text, and where
 * child results end up. They also check the dynamic errors for unbound prefixes and repeated
 * attributes, and the refusal of an invalid name. Each evaluation uses a DynamicContext built with
 * null.
 */
package fr.garrador.drb.query;

import static org.junit.Assert.*;

import fr.garrador.drb.DrbDefaultMutableNode;
import fr.garrador.drb.DrbDefaultSequence;
import fr.garrador.drb.DrbNode;
import fr.garrador.drb.value.Int;
import fr.garrador.drb.value.ValueArray;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class ConstructorExpressionTest
{
   private static Expression constant(String... strings)
   {
      // Each evaluation returns a new sequence holding one String value per argument, in argument
      // order; with no arguments the sequence is empty.
      return context ->
      {
         DrbDefaultSequence sequence = new DrbDefaultSequence();
         for(String s : strings)
            sequence.addItem(new fr.garrador.drb.value.String(s));
         return sequence;
      };
   }

   /**
    * Wraps the expressions, in their given order, in the Vector that addAttributeExpressions takes
    * here.
    */
   private static Vector<Expression> expressions(Expression... expressions)
   {
      return new Vector<Expression>(Arrays.asList(expressions));
   }

   /** p:root id="5" p:lang="fra b", content ("x","y"), 1, a node and a nested q:child */
   static ConstructorExpression sample(DrbNode reference)
   {
      ConstructorExpression root = new ConstructorExpression(new Token(), "p:root");
      root.bindNamespace("p", "urn:p");
      root.addAttributeExpressions("id", expressions(context -> new DrbDefaultSequence(new Int(5))));
      // Two expressions feed one attribute; "fr" and ("a","b") are expected to give "fra b", so
      // items of one sequence are separated by a space while the two expressions' results meet
      // with none.
      root.addAttributeExpressions("p:lang", expressions(constant("fr"), constant("a", "b")));
      root.addChildExpression(constant("x", "y"));
      root.addChildExpression(context -> new DrbDefaultSequence(new Int(1)));
      // The reference node already has a parent, and the test expects it to be listed as a child
      // without being re-parented.
      root.addChildExpression(context -> new DrbDefaultSequence(reference));
      ConstructorExpression child = new ConstructorExpression(new Token(), "q:child");
      child.bindNamespace("q", "urn:q");
      child.addChildExpression(constant("text"));
      root.addChildExpression(child);
      return root;
   }

   @Test
   public void evaluateConstructsTheElement()
   {
      DrbDefaultMutableNode parent = new DrbDefaultMutableNode("parent");
      DrbNode reference = parent.appendChild(new DrbDefaultMutableNode("ref"));

      // Evaluation returns a sequence whose first item is the constructed node.
      ConstructorNode node = (ConstructorNode) sample(reference).evaluate(new DynamicContext(null)).getItem(0);

      assertEquals("root", node.getName());
      assertEquals("urn:p", node.getNamespaceURI());
      assertEquals(4, node.getAttribute("id").getValue().getType()); // first single item stays typed
      assertEquals("fra b", node.getAttribute("lang").getValue().toString());
      assertEquals("urn:p", node.getAttribute("lang").getNamespaceURI());
      // The unprefixed attribute gets no namespace, while the element and lang take urn:p from
      // their prefix p.
      assertNull(node.getAttribute("id").getNamespaceURI());
      assertEquals("urn:p", node.getNamespaceBindings().resolveNamespace("p"));
      // The child's binding stays in its scope
      assertNull(node.getNamespaceBindings().resolveNamespace("q"));
      // Atomic child results become the node's value, not children: "x" and "y" are joined into
      // one string element, then the Int 1 stays a separate typed element.
      ValueArray value = (ValueArray) node.getValue();
      assertEquals("x y", value.getElement(0).toString());
      assertEquals(4, value.getElement(1).getType());

      // Only the reference and the constructed child count as children, and the reference comes
      // first because it was added before child.
      assertEquals(2, node.getChildrenCount());
      assertSame(reference, node.getFirstChild());
      assertSame(parent, reference.getParent()); // a reference keeps its parent
      DrbNode child = node.getNamedChild("child", 1);
      assertSame(node, child.getParent());
      assertEquals("urn:q", child.getNamespaceURI());
      assertEquals("text", child.getValue().toString());
      // The path is built from the local names, without prefixes.
      assertEquals("/root/child", child.getPath());
   }

   @Test
   public void evaluateRefusesUnboundPrefixesAndRepeatedAttributes()
   {
      // The element's own prefix q was never bound, so evaluation fails with XQDY0074.
      ConstructorExpression unbound = new ConstructorExpression(new Token(), "q:root");
      assertDynamicError("XQDY0074", unbound);

      ConstructorExpression unbound_attribute = new ConstructorExpression(new Token(), "root");
      unbound_attribute.addAttributeExpressions("q:a", expressions(constant("1")));
      assertDynamicError("XQDY0074", unbound_attribute);

      ConstructorExpression repeated = new ConstructorExpression(new Token(), "root");
      repeated.addAttributeExpressions("a", expressions(constant("1")));
      repeated.addAttributeExpressions("a", expressions(constant("2")));
      assertDynamicError("XQDY0025", repeated);

      try
      {
         // Name checking happens in the constructor, not at evaluation: a name starting with a
         // digit is refused at once.
         new ConstructorExpression(new Token(), "1:root");
         fail("invalid name accepted");
      }
      catch(IllegalArgumentException e)
      {
      }
   }

   private static void assertDynamicError(String code, Expression expression)
   {
      try
      {
         expression.evaluate(new DynamicContext(null));
         fail(code + " expected");
      }
      catch(DynamicException e)
      {
         // Only the leading error code is compared; the full message is shown if the check fails.
         assertTrue(e.getMessage(), e.getMessage().startsWith(code));
      }
   }
}
