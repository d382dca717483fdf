/*
 * Checks the XML text that ConstructorNode.toString gives for the sample element: attributes
 * first, then namespace declarations. Child nodes follow, indented by three spaces, then a blank
 * line and the node's atomic value "x y 1" joined by spaces.
 */
package fr.garrador.drb.query;

import static org.junit.Assert.*;

import fr.garrador.drb.DrbDefaultMutableNode;

import org.junit.Test;

public class ConstructorNodeTest
{
   @Test
   public void toStringPrintsTheNodeAsXml()
   {
      ConstructorNode node = (ConstructorNode) ConstructorExpressionTest.sample(new DrbDefaultMutableNode("ref"))
            .evaluate(new DynamicContext(null)).getItem(0);

      assertEquals("<p:root id=\"5\" p:lang=\"fra b\" xmlns:p=\"urn:p\">\n"
            + "   <ref/>\n"
            + "   <q:child xmlns:q=\"urn:q\">text</q:child>\n"
            + "\n"
            + "   x y 1\n"
            + "</p:root>", node.toString());
   }
}
