package fr.garrador.drb.impl.sds;

import fr.garrador.drb.DrbFactory;
import fr.garrador.drb.impl.DrbNodeImpl;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Presents a node's sequential InputStream as RandomAccessData by counting the bytes read so far
 * in position. Each fixed-size read adds the type's encoded width before reading, for example 2
 * for char or short, 4 for int or float, and 8 for long or double.
 */
class RandomAccessStreamData extends RandomAccessData {
    DrbNodeImpl node;
    DataInput input;
    InputStream streamIn;
    DataOutput output;
    OutputStream streamOut;
    
    /**
     * This is the byte offset that seek() compares against to decide between skipping forward and
     * reopening.
     */
    long position;
    /**
     * A value of -1 means the length is not computed yet; length() stores its result here.
     */
    long length = -1;

    protected RandomAccessStreamData(DrbNodeImpl node) {
        this.node = node;
        reset();
    }
    
    // Reopens the node's input stream and rewinds the position to zero.
    private void reset() {
        position = 0;
        // The stream is fetched from the node again on every reset, so the next read starts from
        // byte 0 of the node's data.
        streamIn = (InputStream)node.getImpl(InputStream.class);
        if (streamIn != null)
            input = new DataInputStream(streamIn);
        if (streamOut != null)
            output = new DataOutputStream(streamOut);
    }

    public boolean readBoolean() throws IOException {
        position += 1;
        return input.readBoolean();
    }
    
    public byte readByte() throws IOException {
        position += 1;
        return input.readByte();
    }
    
    public char readChar() throws IOException {
        position += 2;
        return input.readChar();
    }
    
    public double readDouble() throws IOException {
        position += 8;
        return input.readDouble();
    }
    
    public float readFloat() throws IOException {
        position += 4;
        return input.readFloat();
    }
    
    public void readFully(byte[] b) throws IOException {
        // A null array leaves position unchanged.
        if (b != null) position += b.length;
        input.readFully(b);
    }
    
    public void readFully(byte[] b, int off, int len) throws IOException {
        // A zero or negative len leaves position unchanged.
        if (len>0) position += len;
        input.readFully(b, off, len);
    }
    
    public int readInt() throws IOException {
        position+=4;
        return input.readInt();
    }
    
    public String readLine() throws IOException {
        // Reads up to \n, \r or \r\n as DataInputStream does, and counts the terminator too. A
        // byte read after a lone \r is given back by seeking to it.
        long start = position;
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = streamIn.read()) >= 0) {
            position++;
            if (c == '\n' || c == '\r') break;
            line.append((char)c);
        }
        if (c == '\r' && (c = streamIn.read()) >= 0) {
            position++;
            if (c != '\n') seek(position-1);
        }
        return position == start ? null : line.toString();
    }
    
    public long readLong() throws IOException {
        position+=8;
        return input.readLong();
    }
     
    public short readShort() throws IOException {
        position+=2;
        return input.readShort();
    }
    
    public int readUnsignedByte() throws IOException {
        position+=1;
        return input.readUnsignedByte();
    }
    
    public int readUnsignedShort() throws IOException {
        position+=2;
        return input.readUnsignedShort();
    }
    
    public int skipBytes(int n) throws IOException {
        int skipped = input.skipBytes(n);
        position+=skipped;
        return skipped;
    }
    
    public String readUTF() throws IOException {
        // The length prefix and the encoded bytes are read, and counted, by this object's reads.
        return DataInputStream.readUTF(this);
    }
    
    public void writeBoolean(boolean v) throws IOException {
        output.writeBoolean(v);
    }
    
    public void writeByte(int v) throws IOException {
        output.writeByte(v);
    }
    
    public void writeChar(int v) throws IOException {
        output.writeChar(v);
    }
    
    public void writeChars(String s) throws IOException {
        output.writeChars(s);
    }
    
    public void writeBytes(String s) throws IOException {
        output.writeBytes(s);
    }
    
    public void writeDouble(double v) throws IOException {
        output.writeDouble(v);
    }
    
    public void writeFloat(float v) throws IOException {
        output.writeFloat(v);
    }
    
    public void write(byte[] b) throws IOException {
        output.write(b);
    }
    
    public void write(byte[] b, int off, int len) throws IOException {
        output.write(b, off, len);
    }
    
    public void writeInt(int v) throws IOException {
        output.writeInt(v);
    }  
 
    public void write(int v) throws IOException {
        output.write(v);
    }

    public void writeLong(long v) throws IOException {
        output.writeLong(v);
    }
     
    public void writeShort(int v) throws IOException {
        output.writeShort(v);
    }
    
    public void writeUTF(String str) throws IOException {
        output.writeUTF(str);
    }
    
     @Override
    void close() throws IOException {
        if (streamIn != null)
            streamIn.close();
        if (streamOut != null)
            streamOut.close();
    }
    
     @Override
    public long available() throws IOException {
        // Without an input stream this reports 0, which SdfFactory takes as create mode.
        if (streamIn == null) return 0;
        return streamIn.available();
    }
    
    // Backward seeks reopen the stream and skip forward from the start.
     @Override
    void seek(long pos) throws IOException {
        // A forward seek skips from the current position. A backward seek reopens the stream
        // first. For example, at 24 after two 10-byte reads, seek(5) resets to 0 and skips 5. A
        // skip may pass fewer bytes than asked, so it is repeated until none passes, and position
        // stays where the stream really is.
        if (position > pos) {
            streamIn.close();
            reset();
        }
        long skipped;
        while (position < pos && (skipped = streamIn.skip(pos - position)) > 0)
            position += skipped;
    }
    
    // Computed once by skipping through the whole stream, then rewound.
    @Override
    long length() throws IOException {
        // The first call skips through the whole stream and ends with a reset, so it leaves
        // position at 0. Later calls return the cached value without touching the stream. The loop
        // ends when read() reports the end of the stream; available() may report 0 before it.
        if (length < 0) {
            length = 0;
            long skiped = 0;
            streamIn.close();
            reset();
            while(streamIn.read() >= 0) {
                skiped = streamIn.skip(streamIn.available());
                length += 1 + skiped;
            }
            streamIn.close();
            reset();
        }
        return length;
    }
    
    /**
     * Reads 10-byte windows at forward and backward offsets from the node opened at args[0]. Any
     * exception is ignored.
     */
    public static void main(String[] args) {
        DrbNodeImpl node = (DrbNodeImpl)DrbFactory.open(args[0]);
        RandomAccessStreamData raf = new RandomAccessStreamData(node);
        byte[] buf = new byte[10];
        try {
            System.err.println("length="+raf.length());
            raf.seek(14);
            raf.readFully(buf);
            System.err.println("buf="+new String(buf));
            raf.seek(5);
            raf.readFully(buf);
            System.err.println("buf="+new String(buf));
            raf.seek(1);
            raf.readFully(buf);
            System.err.println("buf="+new String(buf));
            raf.seek(14);
            raf.readFully(buf);
            System.err.println("buf="+new String(buf));
            raf.seek(2);
            raf.readFully(buf);
            System.err.println("buf="+new String(buf));
        } catch(Exception e) {
        }
    }
}
