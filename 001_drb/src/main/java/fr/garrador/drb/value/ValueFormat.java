package fr.garrador.drb.value;

/**
 * A value with a binary form.
 */
public interface ValueFormat
{
   /** The value's binary form: big-endian, its type's width. */
   byte[] getFormattedBuffer();
}
