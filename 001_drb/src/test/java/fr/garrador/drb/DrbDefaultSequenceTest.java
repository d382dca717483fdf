/*
 * Checks that atomizing a sequence turns node values, value arrays and plain values into one flat
 * array, in item order.
 */
package fr.garrador.drb;

import static org.junit.Assert.*;

import fr.garrador.drb.value.DefaultValueArray;
import fr.garrador.drb.value.Int;
import fr.garrador.drb.value.Value;
import fr.garrador.drb.value.ValueArray;

import org.junit.Test;

public class DrbDefaultSequenceTest
{
   @Test
   public void atomizeFlattensNodeValuesAndArrays()
   {
      DrbDefaultMutableNode node = new DrbDefaultMutableNode("n");
      node.setValue(new Int(3));
      DrbDefaultSequence sequence = new DrbDefaultSequence(node);
      sequence.addItem(new DrbDefaultMutableNode("empty")); // no value: no element
      sequence.addItem(new DefaultValueArray(7, new Value[] {new fr.garrador.drb.value.String("a"), new fr.garrador.drb.value.String("b")}));
      sequence.addItem(new fr.garrador.drb.value.String("c"));

      ValueArray values = sequence.atomize();

      // One value from the Int node, two from the array and one string make four; the empty node
      // adds nothing.
      assertEquals(4, values.length());
      assertEquals("3 a b c", values.toString());
      // The first element keeps the Int's type id, 4, which is the id named int in the
      // XsdAtomicType table.
      assertEquals(4, values.getElement(0).getType());
   }
}
