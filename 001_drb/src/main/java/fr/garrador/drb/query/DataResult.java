/*
 * Presents a sequence as one flat array of values: an item holding an array value gives each of
 * its elements, any other value counts as one, and an item without value counts as none. Items are
 * read only as far as a request needs, to the end for length and up to the wanted index for
 * getElement. Each scanned item records its first flat index and its size, so later lookups can
 * search back. Read values sit in a FIFO-bounded cache and are read again once evicted.
 */
package fr.garrador.drb.query;

import fr.garrador.drb.DrbSequence;
import fr.garrador.drb.value.AbstractValueArray;
import fr.garrador.drb.value.Value;
import fr.garrador.drb.value.ValueArray;
import fr.garrador.drb.xsd.XsdAtomicType;

import org.apache.log4j.Logger;

/**
 * Lazily atomized view of a sequence, caching the most recently read item values.
 */
public final class DataResult extends AbstractValueArray
{
   private static final Logger logger = Logger.getLogger(DataResult.class);

   /**
    * Total values, summed over cached items, above which putCache drops the oldest cached item.
    */
   private static final int MAX_FIFO_SIZE = 0x10000;

   private DrbSequence sequence;
   /**
    * Item index of the last lookup hit, where the next search starts.
    */
   private int cursor = 0;
   private int itemCount = 0;
   /**
    * Item count of the sequence, fixed at construction; every per-item array has this size and the
    * FIFO wraps at it.
    */
   private int lastPosition = 0;
   /**
    * For each scanned item, the flat index of its first value; with itemSize this gives the range
    * of indices the item covers.
    */
   private int[] valueIndex;
   private int[] itemSize;
   private Value[] valueCache;
   /**
    * Circular queue of cached item indices in caching order, read from fifoFirstIndex and written
    * at fifoLastIndex.
    */
   private int[] fifo;
   private int fifoFirstIndex;
   private int fifoLastIndex;
   private int fifoSize;
   private int valueCount = 0;

   public DataResult(DrbSequence sequence)
   {
      this.sequence = sequence;

      lastPosition = sequence.getLength();
      valueIndex = new int[lastPosition];
      itemSize = new int[lastPosition];
      valueCache = new Value[lastPosition];
      fifo = new int[lastPosition];
      fifoFirstIndex = 0;
      fifoLastIndex = 0;
      fifoSize = 0;
   }

   /**
    * Scans from the first unscanned item to the end, so the count covers the whole sequence and
    * later calls read nothing.
    */
   public final int length()
   {
      while (itemCount < lastPosition)
      {
         Value current_value = sequence.getItem(itemCount).getValue();

         valueIndex[itemCount] = valueCount;
         if(current_value != null)
         {
            if(current_value.getType() == 10) // array value
            {
               int size = ((ValueArray) current_value).length();

               if(size < 0)
                  throw new NegativeArraySizeException("The source item at index " + itemCount + " has a negative array size" + " (" + size + ")");

               itemSize[itemCount] = size;
               valueCount += size;
               putCache(current_value, itemCount, size);
            }
            else
            {
               itemSize[itemCount] = 1;
               valueCount++;
               putCache(current_value, itemCount, 1);
            }
         }
         else
         {
            itemSize[itemCount] = 0;
         }
         itemCount++;
      }
      return valueCount;
   }

   public final int getPriority()
   {
      return 0;
   }

   public final int getArrayType()
   {
      return XsdAtomicType.ANY_SIMPLE_TYPE;
   }

   /**
    * When adding size would pass the limit, only the single oldest queued item is uncached and its
    * size taken off before this one is queued.
    */
   private void putCache(Value value, int index, int size)
   {
      valueCache[index] = value;

      int newFifoSize = fifoSize + size;

      if(newFifoSize > MAX_FIFO_SIZE)
      {
         newFifoSize -= itemSize[fifo[fifoFirstIndex]];

         valueCache[fifo[fifoFirstIndex]] = null;

         fifoFirstIndex++;
         if(fifoFirstIndex >= lastPosition)
            fifoFirstIndex = 0;
      }

      fifo[fifoLastIndex] = index;

      fifoLastIndex++;
      if(fifoLastIndex >= lastPosition)
         fifoLastIndex = 0;

      fifoSize = newFifoSize;
   }

   /**
    * Searches scanned items by interpolation over valueIndex, starting at the cursor; past them it
    * keeps scanning forward.
    */
   public final Value getElement(int indice)
   {
      if(indice < 0)
         throw new IllegalArgumentException("Value indice is out of bounds");

      if(indice < valueCount)
      {
         int current = cursor;
         int first = 0;
         int last = itemCount;
         int count = 0;
         int first_indice = 0;
         int last_indice = valueCount;

         // Example: sizes 2, 0, 3, 1 give valueIndex 0, 2, 2, 5 and valueCount 6. For indice 4
         // from cursor 0, item 0 covers 0..1, so first becomes 1 with first_indice 2; the guess is
         // (3*2 + 4*1)/4 = 2, and item 2 covers 2..4, returning its element 2.
         while (first < last)
         {
            count++;

            int current_indice = valueIndex[current];
            int array_indice = indice - current_indice;

            if(array_indice < 0)
            {
               last = current;
               last_indice = valueIndex[last];
            }
            else if(array_indice < itemSize[current])
            {
               cursor = current;

               Value value = valueCache[current];

               // The value was evicted, so it is read again from the sequence and cached anew.
               if(value == null)
               {
                  value = sequence.getItem(current).getValue();
                  putCache(value, current, itemSize[current]);
               }

               if(value == null)
               {
                  throw new NullPointerException("Unexpected null item value at index " + current);
               }
               else if(value.getType() == 10) // array value
               {
                  ValueArray array = (ValueArray) value;
                  return array.getElement(array_indice);
               }
               else
               {
                  return value;
               }
            }
            else
            {
               first = current + 1;
               first_indice = current_indice + itemSize[current];
            }

            // An empty index range means no scanned item covers the index; the loop stops and the
            // lookup ends with the exception below.
            if(first_indice >= last_indice)
            {
               logger.error("Internal error during atomisation:  trials=" + count + " valueCount=" + valueCount + " first=<" + first + ", "
                     + first_indice + ">" + " last=<" + last + ", " + last_indice + ">" + " current=<" + current + ", " + current_indice + ">");
               break;
            }

            // Interpolate the next item to check from the value indices range
            long xrange = last_indice - first_indice;
            long yrange = last - first;
            long xdelta = indice - first_indice;

            // Equals first + yrange*xdelta/xrange, computed in long so the product cannot
            // overflow.
            current = (int) ((yrange * xdelta + xrange * first) / xrange);

            if((current < first) || (current >= last))
            {
               logger.error("Internal error during atomisation:  trials=" + count + " valueCount=" + valueCount + " first=<" + first + ", "
                     + first_indice + ">" + " last=<" + last + ", " + last_indice + ">" + " current=<" + current + ", " + current_indice + ">");
               break;
            }
         }

         // result should have been found
         throw new UnsupportedOperationException("Internal error while searching the value at indice " + indice);
      }

      // The index lies past the scanned items, so items are scanned one at a time, recorded as in
      // length, until one covers it.
      while (itemCount < lastPosition)
      {
         cursor = itemCount++;

         Value current_value = sequence.getItem(cursor).getValue();

         valueIndex[cursor] = valueCount;

         if(current_value != null)
         {
            int array_indice = indice - valueCount;

            if(current_value.getType() == 10) // array value
            {
               ValueArray array = (ValueArray) current_value;
               int len = array.length();

               itemSize[cursor] = len;
               valueCount += len;
               putCache(current_value, cursor, len);

               if(array_indice < len)
               {
                  return array.getElement(array_indice);
               }
               else if(len < 0)
               {
                  throw new NegativeArraySizeException("Cannot read the value " + " at indice " + indice + ". The source item at index " + cursor
                        + " has a negative array size" + " (" + len + ")");
               }
            }
            else
            {
               itemSize[cursor] = 1;
               valueCount++;
               putCache(current_value, cursor, 1);

               if(array_indice == 0)
               {
                  return current_value;
               }
            }
         }
         else
         {
            itemSize[cursor] = 0;
         }
      }

      return null;
   }

   /**
    * Both assign forms throw, so the values can only be read.
    */
   public final void assign(int index, Value element)
   {
      throw new UnsupportedOperationException("Atomized sequences are not mutable");
   }

   public final void assign(Value v) throws ClassCastException
   {
      throw new UnsupportedOperationException("Atomoized sequences are not mutable");
   }
}
