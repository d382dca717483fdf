package fr.garrador.drb.impl.sds;

import fr.garrador.drb.value.Numeric;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Base class for reading/writing data objects from/to files in the DRB data
 * model. This class implements DataInput and DataOutput Java interfaces and
 * adds support for bit-length integer I/O.
 * <p>
 * A RandomAccessData must have a length calculated according to an abstract
 * bit length, which means that any I/O can be performed with any bit length
 * and byte sequence alignment.
 */
abstract class RandomAccessData implements DataInput, DataOutput {

	private static Logger logger =
			      Logger.getLogger(RandomAccessData.class);

	/**
	 * Closes this RandomAccessData.
	 */
	abstract void close() throws IOException;

    /**
     * Returns the number of readable Bytes, or zero if not
     * supported by the handled storage medium.
     */
	public long available() throws IOException {
		return 0;
	}

    /**
     * Sets this RandomAccessData offset in bytes.
     * @param offset the new offset
     */
	abstract void seek(long offset) throws IOException;

    /**
     * Sets this RandomAccessData (absolute) offset.
     * @param pos the new offset, in bytes and bits
     */
	final void seek(Length pos) throws IOException {
		seek(pos.getLength(),pos.getBitLength());
	}


    /**
     * Sets this RandomAccessData offset in bytes.
     * @param offset the new offset
     * @param bit_offset the new bit offset
     */
	void seek(long offset,int bit_offset) throws IOException {
		seek(offset); // Keep default behaviour
	}

	/**
	 * Gets the length of this RandomAccessData.
	 */
	abstract long length() throws IOException;

	/**
	 * Sets the length of this RandomAccessData.
	 */
	void setLength(long new_length) throws IOException {
		throw new IOException("RandomAccessData.setLength not supported");
	}

	/**
	 * Inserts at current offset the specified bytes.
	 * @param value the bytes to insert
	 */
	void insert(byte[] value) throws IOException {
		throw new IOException("Insert not supported");
	}

	/**
	 * Make a hole from <code>srcOffset</code> to <code>dstOffset</code>
	 * position.
	 *
	 * @param srcOffset the old position.
	 * @param dstOffset the new position.
	 * @param value the hole fill value.
	 * @throws java.io.IOException on I/O error.
	 */
	protected void clear(final Length srcOffset,
	                     final Length dstOffset,
	                     final byte   value) throws IOException {
		// Fills the byte range from srcOffset up to dstOffset with value, in chunks of at most 10
		// KiB. Only the byte parts of both offsets are used. Example: a 25000-byte range is
		// written as 10240, 10240 and 4520 bytes.
		int MAX_BUFFER_SIZE = 10*1024;
		long curSrcOffset = srcOffset.getLength();
		long curLen = dstOffset.getLength()-srcOffset.getLength();

		// A range shorter than one chunk shrinks the buffer to its exact size, and an empty range
		// writes nothing. dstOffset must not precede srcOffset, since a negative length makes the
		// allocation throw NegativeArraySizeException.
		if (curLen < MAX_BUFFER_SIZE)
			MAX_BUFFER_SIZE = (int)curLen;
		final byte[] buffer = new byte[MAX_BUFFER_SIZE];
		Arrays.fill(buffer,value);
		seek(curSrcOffset);
		while (curLen > 0) {
			if (curLen >= MAX_BUFFER_SIZE) {
				write(buffer,0,MAX_BUFFER_SIZE);
			} else {
				write(buffer,0,(int)curLen);
			}
			// The last pass may push curLen below zero, which ends the loop.
			curLen -= MAX_BUFFER_SIZE;
		}
	}

	/**
	 * Moves <code>srcOffset</code> to <code>dstOffset</code> position.
	 *
	 * @param srcOffset the old position.
	 * @param dstOffset the new position.
	 * @return the remaining length to move.
	 * @throws java.io.IOException on I/O error.
	 */
	protected long move(final Length srcOffset,
	                    final Length dstOffset) throws IOException {
		// Shifts everything from srcOffset to the end of the data so that it starts at dstOffset.
		// Bit parts of the offsets are ignored. Example: length 100, source 10 and destination 4
		// give fileLen 94.
		final int MAX_BUFFER_SIZE = 10*1024;
		long curSrcOffset = srcOffset.getLength();
		long cur_dst_offset  = dstOffset.getLength();
		long curLen = length()-curSrcOffset;
		long fileLen = length()+cur_dst_offset-curSrcOffset;
		final byte buffer[] = new byte[MAX_BUFFER_SIZE];

		// Moving towards higher offsets, chunks are copied from the end backwards, so overlapping
		// source bytes are read before they are overwritten. Writes past the end grow the data.
		if (curSrcOffset < cur_dst_offset) {
			curSrcOffset += curLen;
			cur_dst_offset  += curLen;
			while (curLen > 0) {
				if (curLen >= MAX_BUFFER_SIZE) {
					curSrcOffset -= MAX_BUFFER_SIZE;
					cur_dst_offset -= MAX_BUFFER_SIZE;
					curLen -= MAX_BUFFER_SIZE;
					seek(curSrcOffset);
					readFully(buffer,0,MAX_BUFFER_SIZE);
					seek(cur_dst_offset);
					write(buffer,0,MAX_BUFFER_SIZE);
				} else {
					curSrcOffset -= curLen;
					cur_dst_offset -= curLen;
					seek(curSrcOffset);
					readFully(buffer,0,(int)curLen);
					seek(cur_dst_offset);
					write(buffer,0,(int)curLen);
					curLen = 0;
				}
			}
		} else {
			// Moving towards lower offsets, copying front to back cannot overwrite unread bytes.
			// The leftover tail is then cut with setLength, which this base class rejects with an
			// IOException.
			while (curLen > 0) {
				if (curLen >= MAX_BUFFER_SIZE) {
					seek(curSrcOffset);
					readFully(buffer,0,MAX_BUFFER_SIZE);
					seek(cur_dst_offset);
					write(buffer,0,MAX_BUFFER_SIZE);
					curSrcOffset += MAX_BUFFER_SIZE;
					cur_dst_offset += MAX_BUFFER_SIZE;
					curLen -= MAX_BUFFER_SIZE;
				} else {
					seek(curSrcOffset);
					readFully(buffer,0,(int)curLen);
					seek(cur_dst_offset);
					write(buffer,0,(int)curLen);
					curLen=0;
				}
			}
			setLength(fileLen);
		}
		// This is zero after any move. Only a starting length of zero or less, from a srcOffset at
		// or past the end, comes back unchanged.
		return curLen;
	}
	
	 public void readFully(byte[] b,
	                       int off,
	                       Length len) throws IOException {
	 	// Only the byte part of len is read here. Subclasses that track a bit position override
	 	// this.
	 	readFully(b,off,(int)len.getLength());
	 }

	 /**
	  * Writes bytes; only byte aligned lengths are supported.
	  */
	public void write(byte[] b,
	                      int off,
	                      Length len) throws IOException {
		int  byte_len = (int)len.getLength();
		int  bit_len  = len.getBitLength();

		if (bit_len == 0) {
			write(b,off,byte_len);
		} else {
			throw new IOException("writeBits");
		}
	}

	 /**
	  * Writes bits; only 8, 16 and 32 bits lengths are handled.
	  */
	public void writeBits(int    v,
	                      int    bit_len) throws IOException {
		if (bit_len == 8) {
			writeByte(v);
		} else if (bit_len == 16) {
			writeShort(v);
		} else if (bit_len == 32) {
			writeInt(v);
		}
	}

    /**
     * Reads a BigInteger value of <code>len</code> size at the current
     * position. The read value is a well formed BigInteger.
     *
     * @param len the size of the data value.
     * @param is_signed the type signess: true for signed, false for unsigned.
     * @return the BigInteger numeric.
     */
    public BigInteger readInteger(Length  len,
                                  boolean is_signed) throws IOException {
    	// to be optimized
        int bit_len  = len.getBitLength();
        int byte_len = (int)len.getLength();
        // One extra byte holds a trailing partial byte: 1 byte plus 5 bits gives a 2-byte buffer.
        byte[] buffer = new byte[byte_len+(7+bit_len)/8];

        // Trailing bits arrive left-aligned in the last byte, most significant bit first.
        readFully(buffer,0,len);

        // Shifts the whole buffer right by 8-bit_len so the value ends at the lowest bit. Bytes
        // are handled from the end, each taking the spilled low bits of its predecessor. Example
        // on 5 bits: 10110000 becomes 00010110, that is 22.
        if (bit_len > 0) {
        	int comp_bit_len = 8-bit_len;

        	for (int i=byte_len; i>0; --i) {
        		buffer[i] = (byte)(((buffer[i] & 0xFF) >>> comp_bit_len) |
                                   ((buffer[i-1] & 0xFF) << bit_len));
        	}
        	buffer[0] = (byte)((buffer[0] & 0xFF) >>> comp_bit_len);
        	// Sign extension only when the sign bit is set
        	if (is_signed && (buffer[0] & (1 << (bit_len-1))) != 0) {
        		// Sets the bits above the sign bit to one so BigInteger sees a negative two's
        		// complement value: 5-bit 11101 becomes 11111101, that is -3.
        		buffer[0] = (byte)((buffer[0] & 0xFF) | (0xFF << bit_len));
        	}
        }
        // Unsigned values read as a magnitude, so a set top bit stays non-negative.
        return is_signed ? new BigInteger(buffer) : new BigInteger(1,buffer);
    }

    /**
     * Writes an integer numeric value of <code>len</code> size at the
     * current position.
     *
     * @param num the integer to write.
     * @param len the size of the data value.
     * @param is_signed the type signess: true for signed, false for unsigned.
     * @throws IOException on I/O error.
     */
    public void writeInteger(Numeric    num,
                             Length     len,
                             boolean    is_signed) throws IOException {
        int    byte_len = (int)len.getLength();
        int    bit_len  = len.getBitLength();

        // Get signed representation
        byte[] int_buf = ((fr.garrador.drb.value.Integer)num.convertTo(27)).integerValue().toByteArray();

        // Sized as in readInteger. int_buf is right-aligned in buffer, and the leading bytes take
        // the pad.
        byte[] buffer = new byte[byte_len+(7+bit_len)/8];
        int    int_off = buffer.length-int_buf.length;
        byte   pad     = 0;

        // Negative signed values pad with 0xFF so the sign extends into the leading bytes.
        if (is_signed && ((int_buf[0] & 0x80) != 0)) {
            pad = (byte)0xFF;
        }

        // Shifts the value left by 8-bit_len so its partial bits end left-aligned in the last
        // byte, the layout readInteger undoes. Example: 22 on 5 bits becomes 10110000.
        if (bit_len > 0) {

            int comp_bit_len = 8-bit_len;

            for (int i=0; i<buffer.length; ++i) {
                if (i<int_off-1) {
                    buffer[i] = pad;
                } else if (i<int_off) { // First case
                    buffer[i] = (byte)((((int_buf[i+1-int_off]) & 0xFF) >>> bit_len)
                                             | ((pad & 0xFF) << comp_bit_len));
                } else if (i+1-int_off == int_buf.length) { // Second case
                    buffer[i] = (byte)(((int_buf[i-int_off]) & 0xFF) << comp_bit_len);
                } else {
                    buffer[i] = (byte)((((int_buf[i-int_off]) & 0xFF) << comp_bit_len)
                                             | (((int_buf[i+1-int_off]) & 0xFF) >>> bit_len));
                }
            }
        } else {
            for (int i=0; i<buffer.length; ++i) {
                if (i>=int_off) {
                    buffer[i] = int_buf[i-int_off];
                } else {
                    buffer[i] = pad;
                }
            }
            
        }
        write(buffer,0,len);
    }


    /**
     * Writes a <code>float</code> value on 4 bytes, LSB ended.
     * @see writeFloat()
     */
    public final void writeFloatLSB(float v) throws IOException {
        // Raw bits keep NaN payloads as they are.
        writeIntLSB(Float.floatToRawIntBits(v));
    }

    /**
     * Writes a <code>int</code> value on 4 bytes, LSB ended.
     * @see writeInt()
     */
    public final void writeIntLSB(int v) throws IOException {
        // Reverses byte order, turning 0x11223344 into 0x44332211. writeInt puts the most
        // significant byte first, so the file gets 44 33 22 11, the little-endian layout of the
        // value passed in.
        v=((v&0xFF000000)>>>24)|((v&0x00FF0000)>>>8)|
          ((v&0x0000FF00)<<8)|(v&0x000000FF)<<24;

        writeInt(v);
    }

    /**
     * Write the <code>long</code> LSB ended value on 8 bytes.
     * @see writeLong()
     */
    public final void writeLongLSB(long long_value) throws IOException {
        // Same reversal on 8 bytes, so writeLong emits the least significant byte first.
        long_value = ((long_value&0xFF00000000000000L)>>>56)|
                     ((long_value&0x00FF000000000000L)>>>40)|
                     ((long_value&0x0000FF0000000000L)>>>24)|
                     ((long_value&0x000000FF00000000L)>>>8)|
                     ((long_value&0x00000000FF000000L)<<8)|
                     ((long_value&0x0000000000FF0000L)<<24)|
                     ((long_value&0x000000000000FF00L)<<40)|
                     ((long_value&0x00000000000000FFL)<<56);
        writeLong(long_value);
    }

    /**
     * Writes a <code>double</code> value on 8 bytes, LSB ended.
     * @see writeLongLSB()
     */
    public void writeDoubleLSB(double v) throws IOException {
        writeLongLSB(Double.doubleToRawLongBits(v));
    }
}
