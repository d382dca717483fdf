/*
 * Wraps a RandomAccessFile so that DRB values can be read and written at bit granularity as well
 * as in whole bytes. The plain DataInput and DataOutput methods go straight to the file and ignore
 * the bit cursor. The readFully and write overloads taking a Length, and the byte-array methods
 * when the cursor is unaligned, shift data across byte boundaries instead. Two fields carry the
 * cursor between calls: bitPosition counts the bits already used in the current byte, and bitValue
 * caches that byte. Both seek methods reset the cache to -1, which makes the next bit operation
 * fetch its byte from the file.
 */
package fr.garrador.drb.impl.sds;

import fr.garrador.drb.value.BinaryInteger;
import fr.garrador.drb.value.Int;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.log4j.Logger;

class RandomAccessFileData extends RandomAccessData {

	private static Logger logger =
			      Logger.getLogger(RandomAccessFileData.class);

	RandomAccessFile file;
	/**
	 * Number of high-order bits of the current byte already consumed, 0 to 7; 0 means the cursor
	 * is byte aligned.
	 */
	int bitPosition = 0;
	/**
	 * Value of the byte holding the cursor, or -1 when it must be fetched from the file. When it
	 * is set, the file pointer is already past that byte, which is why the writers seek back one
	 * byte before rewriting it.
	 */
	int bitValue    = -1; /* Current value */

	public RandomAccessFileData(RandomAccessFile file) {
		this.file = file;
	}

	public RandomAccessFileData(File file) throws IOException {
		// Mode "rw" lets the bit writers read back the byte they are about to patch, and creates
		// the file if it does not exist.
		this.file = new RandomAccessFile(file,"rw");
	}

	@Override
	protected void finalize() throws Throwable {
		// Closes the underlying file when this object is collected, including a RandomAccessFile
		// passed in by the caller.
		file.close();
	}

	// public interface DataInput

    public boolean readBoolean() throws IOException {
    	return file.readBoolean();
    }

    public byte readByte() throws IOException {
    	return file.readByte();
    }

    public char readChar() throws IOException {
    	return file.readChar();
    }


    public double readDouble() throws IOException {
    	return file.readDouble();
    }

    public float readFloat() throws IOException {
    	return file.readFloat();
    }

    public void readFully(byte[] b) throws IOException {
    	// With an unaligned cursor the array is filled through the shifting readFully below;
    	// otherwise the bytes are read straight from the file.
    	if (bitPosition > 0) {
    		readFully(b,0,b.length);
    	} else {
			file.read(b);
    	}
    }

    public void readFully(byte[] b,
                          int off,
                          int len) throws IOException {
		// Each output byte is built from the low bits of one file byte and the high bits of the
		// next. For example, with bitPosition 3, file bytes A and B give (A << 3) | (B >>> 5). The
		// last byte read becomes the cache, and bitPosition is unchanged because exactly len whole
		// bytes were consumed.
		if (bitPosition > 0) {
			int bit_pos = bitPosition;
			int comp_bit_pos = 8-bitPosition;
            byte[] buffer = new byte[len+1];
            // Without a cache the current byte must be read too, so len+1 bytes are needed; with a
            // cache, the cached byte stands in for buffer[0].
            if (bitValue == -1) {
            	file.read(buffer,0,len+1);
            } else {
            	file.read(buffer,1,len);
            	buffer[0] = (byte)bitValue;
            }
            for (int i=0; i<len; ++i) {
           		b[off+i] = (byte)(((buffer[i] & 0xFF) << bit_pos) |
           		                  ((buffer[i+1] & 0xFF) >>> comp_bit_pos));
            }
            bitValue = buffer[buffer.length-1] & 0xFF;
		} else {
			file.read(b,off,len);
		}
    }

    @Override
    public void readFully(byte[] b,
                          int off,
                          Length len) throws IOException {
    	// Reads byte_len bytes plus bit_len extra bits. The extra bits end up left aligned in
    	// b[off+byte_len], so b needs byte_len+1 elements. The low bits of that byte may hold
    	// following data, which readInteger in the base class shifts out.
    	int byte_len = (int)len.getLength();
        int bit_len  = len.getBitLength();
        if (bit_len == 0) {
        	readFully(b,off,byte_len);
        } else if (bitPosition > 0) {
        	int bit_pos      = bitPosition;
    		int comp_bit_pos = 8-bitPosition;
    		if (bitValue == -1) {
    			file.read(b,off,byte_len+1);
    		} else {
    			file.read(b,off+1,byte_len);
    			b[off] = (byte)bitValue;
    		}
    		bitValue = b[off+byte_len] & 0xFF;
    		for (int i=0; i<byte_len; ++i) {
           		b[i+off] = (byte)(((b[i+off] & 0xFF) << bit_pos) |
           		                  ((b[i+off+1] & 0xFF) >>> comp_bit_pos));
            }
    		// If the trailing bits fit in what remains of the last byte read, no more input is
    		// needed; otherwise the next file byte supplies the rest and becomes the cache.
    		// Example: two 5-bit reads from offset 0. The first takes the aligned branch, caches
    		// byte X and sets bitPosition to 5. The second reads no bytes, since byte_len is 0,
    		// fetches byte Y here and returns (X << 5) | (Y >>> 3), leaving bitPosition at 2.
    		if (bitPosition+bit_len <= 8) {
    			b[off+byte_len] = (byte)((b[off+byte_len] & 0xFF) << bit_pos);
    		} else {
    			bitValue = file.read();
    			b[off+byte_len] = (byte)(((b[off+byte_len] & 0xFF) << bit_pos) |
    			                         ((bitValue & 0xFF) >>> comp_bit_pos));
    		}
    		// A field that ends exactly on a byte boundary leaves nothing cached, so the next call
    		// starts from the file pointer.
    		bitPosition = (bitPosition+bit_len) % 8;
    		if (bitPosition == 0) {
    			bitValue = -1;
    		}
        } else { // byte aligned
        	// From an aligned cursor, the byte holding the trailing bits is read whole and cached,
        	// and bit_len becomes the new bitPosition.
        	file.read(b,off,byte_len+1);
    		bitValue = b[off+byte_len] & 0xFF;
    		bitPosition = bit_len;
    	}
    }

    public int readInt() throws IOException {
    	return file.readInt();
    }

    public String readLine() throws IOException {
    	return file.readLine();
    }

    public long readLong() throws IOException {
    	return file.readLong();
    }

    public short readShort() throws IOException {
    	return file.readShort();
    }

    public int readUnsignedByte() throws IOException {
    	return file.readUnsignedByte();
    }

    public int readUnsignedShort() throws IOException {
    	return file.readUnsignedShort();
    }

    public int skipBytes(int n) throws IOException {
    	return file.skipBytes(n);
    }

    /**
     * @return that UTF-8 String, with <code>writeShort()</code> length
     * coding.
     */
    public String readUTF() throws IOException {
    	return file.readUTF();
    }


    // public interface DataOutput

    public void writeBoolean(boolean v) throws IOException {
    	file.writeBoolean(v);
    }

	public final void writeByte(int v) throws IOException {
    	file.writeByte(v);
    }

	@Override
	public final void writeBits(int    v,
	                            int    bit_len) throws IOException {
		logger.debug("v=" + v +
				" (" + Integer.toBinaryString(v) + ") " +
		             " len=" + bit_len +
		             " bitValue=" + Integer.toBinaryString(bitValue) +
		             " offs=" + file.getFilePointer() +
		             " bit_offs=" + bitPosition);
    	// TODO - buffering is not full implemented in writeBits
		if (bit_len < 8 && bitPosition+bit_len <= 8) {
			// Handles only fields narrower than a byte that end inside the current byte: that byte
			// is fetched, the field's bits are replaced under a mask, and the byte is written back
			// in place.
			byte val = 0;
			
			/* Gets value to be updated */
			if (bitValue == -1) {
				// Reading advances the pointer, so it steps back to overwrite the same byte. At
				// end of file nothing was read, so there is no step back and the untouched bits
				// are taken as zero.
				int b = file.read();
				if (b != -1) {
					val = (byte)(b & 0xFF);
					long off = file.getFilePointer();
					file.seek(off-1);
				}
			} else {
				// With a cached byte the pointer already sits past it, so it steps back before
				// rewriting.
				val = (byte)(bitValue & 0xFF);
				long off = file.getFilePointer();
				file.seek(off-1);
				logger.debug("WriteBits: seeked to " + (off-1));
			}
			logger.debug("val=" + Integer.toBinaryString(val & 0xff));
			
			/* Write value here */
			if (bitPosition+bit_len <= 8) {
				
				/* Prepares mask */
				int mask = (0xFF >>> bitPosition) & ((0xFF << 
				              (8-bitPosition-bit_len)) & 0xFF);
				logger.debug("mask=" + Integer.toBinaryString(mask));
				logger.debug("~mask=" + Integer.toBinaryString(mask ^ 0xFF));
				
				/* Prepares new value to be written */
				bitValue = (val & (mask ^ 0xFF)) | // old non updated bits
				           ((v & 0xFF) << (8-bitPosition-bit_len)) & mask;
				
				// The mask covers the field's bits counted from the most significant bit. For
				// example, bitPosition 3 and bit_len 2 give 0x1F & 0xF8 = 0x18, so v shifted left
				// by 3 fills bits 4 and 3 while the other bits of val are kept. The merged byte
				// stays cached for the next field.
				file.writeByte(bitValue);

			}
			logger.debug("new bitValue=" + Integer.toBinaryString(bitValue));
			
		    /* Updates bit position and value */
		    bitPosition = (bitPosition+bit_len) % 8;
		    if (bitPosition == 0) {
		    	bitValue = -1;
		    }
		} else {
			// Wider fields, or fields crossing into the next byte, go through
			// write(byte[],int,Length).
			writeInteger(new Int(v),new Length(0,bit_len),true);
		}
	}

    public void writeChar(int v) throws IOException {
    	file.writeChar(v);
    }

    public void writeChars(String s) throws IOException {
    	file.writeChars(s);
    }

    public void writeBytes(String s) throws IOException {
    	file.writeBytes(s);
    }

    public void writeDouble(double v) throws IOException {
    	file.writeDouble(v);
    }

    public void writeFloat(float v) throws IOException {
    	file.writeFloat(v);
    }

    public final void write(byte[] b) throws IOException {
    	if (bitPosition == 0) {
    		file.write(b);
    	} else {
    		// An unaligned cursor sends whole-byte writes through the Length overload, which
    		// merges them with the partly written current byte.
    		write(b,0,new Length(b.length,0));
    	}
    }

    @Override
    void insert(byte[] value) throws IOException {
		throw new IOException("Insert not supported");
    }

    public void write(byte[] b,
                      int off,
                      int len) throws IOException {
    	if (bitPosition == 0) {
    		file.write(b,off,len);
    	} else {
    		// Same routing as write(byte[]): the direct file write is used only when the cursor is
    		// byte aligned.
    		write(b,off,new Length(len,0));
    	}
    } 
    
    public void writeInt(int v) throws IOException {
    	file.writeInt(v);
    }

    public void write(int v) throws IOException {
    	file.write(v);
    }

    public void writeLong(long v) throws IOException {
    	file.writeLong(v);
    }

    public void writeShort(int v) throws IOException {
    	file.writeShort(v);
    }

    /**
     * <code>writeUTF()</code> writes the provided String using UTF-8 char-set,
     * with this String length coded by a <strong>2 bytes integer</strong>
     * (that's what writeShort() does).
     *
     * @param str the String to write.
     * @throws IOException on write problems.
     */
    public void writeUTF(String str) throws IOException {
    	file.writeUTF(str);
    }

	@Override
	public void write(byte[] b,
	                  int off,
	                  Length len) throws IOException {
        // Writes byte_len bytes followed by bit_len bits taken from the top of b[off+byte_len],
        // starting at the cursor. First it writes a shifted copy of the bytes the data completes,
        // then it merges any final partial byte with the bits already in the file, and it updates
        // the cursor and cache last.
        int  byte_len = (int)len.getLength();
        int  bit_len  = len.getBitLength();

        int comp_bit_pos = 8-bitPosition;

        logger.debug("writeBytes: in file_pos=" + file.getFilePointer() + ", file_size=" + file.length());
        logger.debug("writeBytes: in bitPosition=" + bitPosition);
        logger.debug("writeBytes: in bitValue=" + new BinaryInteger(bitValue,9));
        for (int i=0;i<byte_len+(7+bit_len)/8; ++i) {
            logger.debug("writeBytes: inValue[" + i + "]=" + new BinaryInteger(b[off+i] & 0xFF,8));
        }

        // Writes full bytes
        if (bitPosition == 0) {
            if (byte_len > 0) {
                logger.debug("write(b,off,len): Writing " + byte_len + " first bytes " + new BinaryInteger(b[off] & 0xFF,8));
                file.write(b,off,byte_len);
            }
        } else if (bitPosition+8*byte_len+bit_len >= 8) {
            // Counts the output bytes the data completes. For bitPosition 5, byte_len 0 and
            // bit_len 5, (5+5)/8 gives one byte.
            byte[] buffer  = new byte[byte_len+(bit_len+bitPosition)/8];
            long   fp      = file.getFilePointer(); 
            // The current byte supplies the leading bitPosition bits that must survive. It is read
            // and the pointer restored, or taken as zero past end of file; when cached, the
            // pointer steps back onto it instead.
            if (bitValue == -1) {
                int v = file.read();
                if (v != -1) {
                    bitValue = v & 0xFF;
                    file.seek(fp);
                } else {
                    bitValue = 0;
                }
            } else {
                file.seek(fp-1); // Must rewrite current byte
            }
            // Because << binds tighter than &, the cached byte is masked with 0xFF <<
            // comp_bit_pos, which keeps its top bitPosition bits, and the data is shifted right by
            // bitPosition beneath them. Each later byte takes the low bits of the previous input
            // byte as its top bits.
            buffer[0] = (byte)((b[off]  & 0xFF) >>> bitPosition |
                                (bitValue & 0xFF << comp_bit_pos));
            for (int i=buffer.length-1; i>0; --i) {
                buffer[i] = (byte)((b[off+i] & 0xFF) >>> bitPosition |
                                   (b[off+i-1] & 0xFF) << comp_bit_pos);
            }

            for (int j=0; j<buffer.length ; ++j) {
                logger.debug("write(b,off,len): Shifted byte[" + j + "]=" + new BinaryInteger(buffer[j] & 0xFF,8));
            }
            file.write(buffer);
            // The bytes just written are complete, so the cache is dropped before the tail phase.
            bitValue = -1;
        }
        
        // Writes last partial byte
        if ( (bitPosition+bit_len) % 8 != 0) {
            int mask = 0;

            // The tail byte is the one the cursor will end in. Its existing bits are read, or
            // taken as 0 past end of file, so that bits outside the mask are preserved.
            long fp = file.getFilePointer(); 
            int v = bitValue;
            if (bitValue == -1) {
                v = file.read();
                file.seek(fp);
            } else {
                file.seek(fp-1); // Must rewrite current byte
            }
            if (v == -1) {
                v = 0;
            }
            
            // Continuing the example of bitPosition 5 and bit_len 5: three bits went into the
            // first byte. The other two, brought up by shifting the input byte left by 3, land at
            // the top of the next byte under a mask whose low byte is 0xC0.
            if (bitPosition+bit_len > 8) { // Two additional bytes 
                 mask     = 0xFF << (16-bitPosition-bit_len);
                 bitValue = ((b[off+byte_len] & 0xFF)) << comp_bit_pos & 0xFF;
            } else if (byte_len > 0) { // One additional byte
                 mask    = 0xFF << (8-bitPosition-bit_len);
                 if (bit_len>0) {
                     bitValue = (b[off+byte_len] & 0xFF) >>> bitPosition |
                                ((b[off+byte_len-1] & 0xFF) << comp_bit_pos);
                 } else {
                     bitValue = ((b[off+byte_len-1] & 0xFF) << comp_bit_pos);
                 }
            } else if (bit_len>0) { // Partial first byte
                // For example, bitPosition 2 and bit_len 3 give a mask of 0x3F & 0xF8 = 0x38, and
                // the data's top three bits are shifted right by 2 into it.
                mask = (0xFF >>> bitPosition) & ((0xFF << 
                       (8-bitPosition-bit_len)) & 0xFF);
                bitValue = (b[off+byte_len] & 0xFF) >>> bitPosition;
            }
            logger.debug("writeBytes: File bits=" + new BinaryInteger(v,8));
            logger.debug("writeBytes: Shift bits=" + new BinaryInteger(bitValue,8));
            logger.debug("writeBytes: mask=" + new BinaryInteger(mask,8));
            bitValue = (v & (mask ^ 0xFF)) | (bitValue & mask);
            // file.write keeps only the low eight bits. The merged value stays cached with the
            // pointer just past it, which is the state the other bit methods expect while
            // bitPosition is non-zero.
            file.write(bitValue);
        }
        bitPosition = (bitPosition+bit_len) % 8;
        if (bitPosition == 0) {
            bitValue = -1;
        }
        logger.debug("writeBytes: out bitPosition=" + bitPosition);
        logger.debug("writeBytes: out bitValue=" + new BinaryInteger(bitValue,8));
	}

    // public interface RandomAccessData

	@Override
	void close() throws IOException {
		file.close();
	}

	@Override
	public final long available() throws IOException {   
	    // Counts whole bytes from the file pointer to the end, without regard to bitPosition or to
	    // a cached byte the pointer has already passed.
	    return file.length() - file.getFilePointer();   
	}
	
    @Override
    final void seek(long offset) throws IOException {
    	file.seek(offset);
    	// A byte seek leaves the cursor aligned, with nothing cached.
    	bitPosition = 0;
    	bitValue    = -1;
    }

    @Override
    final void seek(long offset,int bit_offset) throws IOException {
    	file.seek(offset);
    	// Sets bitPosition but leaves the byte uncached, so the next bit read or write fetches the
    	// byte at offset from the file.
    	bitPosition = bit_offset;
    	bitValue    = -1;
    }
    
    @Override
    final long length() throws IOException {
    	return file.length();
    }

    @Override
    void setLength(long new_length) throws IOException {
    	file.setLength(new_length);
    }

    /**
     * Test method
     */
    public static void main(String[] args) throws Exception {

    	// Round-trip check for 5, 7 and 13 bit widths: every value of the width is written as an
    	// unsigned field into a fresh temporary file, then the file is read back from offset 0,
    	// stopping at the first mismatch.
    	File temp_file = File.createTempFile("sdf-bit5-",".tmp");
    	RandomAccessFileData file = new RandomAccessFileData(temp_file);

    	// Testing integer bit I/O's

    	/* 5 bits integers */
    	System.out.println("Writing 5-bits unsigned values");
    	for (int i=0; i<32; ++i) {
    		logger.debug("Writing " + i + " on 5-bits.");
    		// Consecutive calls pack the fields with no padding, because the cursor carries over
    		// between writes.
    		file.writeInteger(new Int(i),new Length(0,5),false);
    	}
    	file.seek(0);
    	for (int i=0; i<32; ++i) {
    		int val = file.readInteger(new Length(0,5),false).intValue();
    		if (val != i) {
    			System.err.println("Expected  " + i + " instead of " + val);
    			return;
    		}
    		System.out.println(new BinaryInteger(val,5));
    	}
    	System.out.println("");

    	/* 7 bits integers */
    	file.close();
    	temp_file = File.createTempFile("sdf-bit7-",".tmp");
    	file = new RandomAccessFileData(temp_file);
    	System.out.println("Writing 7-bits values");
    	file.seek(0);
    	for (int i=0; i<128; ++i) {
    		logger.debug("Writing " + i + " on 7-bits.");
    		file.writeInteger(new Int(i),new Length(0,7),false);
    	}
    	file.seek(0);
    	for (int i=0; i<128; ++i) {
    		int val = file.readInteger(new Length(0,7),false).intValue();
    		if (val != i) {
    			System.err.println("Expected  " + i + " instead of " + val);
    			return;
    		}
    	}
    	System.out.println("");

    	/* 13 bits integers */
    	System.out.println("Writing 13-bits values");
    	file.close();
    	temp_file = File.createTempFile("sdf-bit13-",".tmp");
    	file = new RandomAccessFileData(temp_file);
    	file.seek(0);
    	for (int i=0; i<8192; ++i) {
    		logger.debug("Writing " + i + " on 13-bits.");
    		file.writeInteger(new Int(i),new Length(0,13),false);
    	}
    	file.seek(0);
    	// The first 80 bytes are read raw before seeking back to 0 for the field-by-field
    	// comparison.
    	byte[] buf_13 = new byte[80];
    	for (int i=0; i<buf_13.length; ++i) {
    		buf_13[i] = file.readByte();
    	}
    	file.seek(0);
    	for (int i=0; i<8192; ++i) {
    		int val = file.readInteger(new Length(0,13),false).intValue();
    		if (val != i) {
    			System.err.println("Expected  " + i + " instead of " + val);
    			break;
    		}
    	}
    	file.close();
    	System.out.println("");
    }
}
