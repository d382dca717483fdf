/*
 * Tests Namespace as a two-way map between prefixes and URIs with a default namespace under the
 * empty prefix. A clone can be changed without affecting the original. addNamespaces lets the
 * other map's bindings replace existing ones and keeps the default URI.
 */
package fr.garrador.drb.xsd;

import static org.junit.Assert.*;

import org.junit.Test;

public class NamespaceTest
{
   @Test
   public void resolvesBothWaysWithADefaultNamespace()
   {
      Namespace namespace = new Namespace();
      namespace.bind("p", "urn:p");
      namespace.setDefaultNamespaceURI("urn:d");

      assertEquals("urn:p", namespace.resolveNamespace("p"));
      assertEquals("urn:d", namespace.resolveNamespace(""));
      assertNull(namespace.resolveNamespace("q"));
      assertEquals("p", namespace.resolvePrefix("urn:p"));
      assertEquals("", namespace.resolvePrefix("urn:d"));
      assertNull(namespace.resolvePrefix("urn:other"));
      // The default namespace resolves under "" yet is not listed among the declared prefixes.
      assertArrayEquals(new String[] {"p"}, namespace.getDeclaredPrefixes());

      // A clone is independent; added bindings win over existing ones
      Namespace clone = namespace.cloneNamespace();
      clone.unbind("p");
      assertNull(clone.resolveNamespace("p"));
      assertEquals("urn:p", namespace.resolveNamespace("p"));
      Namespace other = new Namespace();
      other.bind("p", "urn:p2");
      namespace.addNamespaces(other);
      assertEquals("urn:p2", namespace.resolveNamespace("p"));
      assertEquals("urn:d", namespace.getDefaultNamespaceURI());
   }
}
