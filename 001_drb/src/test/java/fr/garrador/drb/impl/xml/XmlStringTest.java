/*
 * Checks XmlString escaping and unescaping, character references included.
 */
package fr.garrador.drb.impl.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class XmlStringTest
{
   @Test
   public void encodesAndDecodes()
   {
      String text = "a<b>&\"'\nc";
      String xml = "a&lt;b&gt;&amp;&quot;&apos;&#10;c";
      assertEquals(xml, XmlString.encode(text));
      assertEquals(text, XmlString.decode(xml));
      assertEquals("AB", XmlString.decode("&#65;&#x42;"));
      assertNull(XmlString.encode(null));
   }

   @Test
   public void decodesAnEscapedAmpersandAsText()
   {
      // Decoding is one pass: &amp; turns into &, and what follows it is kept as text.
      assertEquals("&lt; &#65;", XmlString.decode("&amp;lt; &amp;#65;"));
   }
}
