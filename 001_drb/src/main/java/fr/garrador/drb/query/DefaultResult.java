/*
 * Sequence used as a query result that can grow by appending every item of another sequence, in
 * order, at its end.
 */
package fr.garrador.drb.query;

import fr.garrador.drb.DrbDefaultSequence;
import fr.garrador.drb.DrbItem;
import fr.garrador.drb.DrbSequence;

import org.apache.log4j.Logger;

final class DefaultResult extends DrbDefaultSequence
{
   private static final Logger logger = Logger.getLogger(DefaultResult.class);
      
   DefaultResult() {}
   
   DefaultResult(DrbItem singleton)
   {
      super(singleton);
   }
         
   void append(DrbSequence sequence)
   {
      // Source item i is read at i - first.
      int first = getLength();
      int last = first + sequence.getLength();

      for(int i = first; i < last; i++)
         addItem(sequence.getItem(i - first));
   }
}
