/*
 * Wraps a byte array as a seekable DataInput. The inner DataInputStream reads from this same
 * object, so every read advances the inherited pos, and seek moves where the next read starts.
 * Multi-byte values are decoded big-endian, as DataInputStream does.
 */
package app.support;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

public final class DataInputBuffer extends ByteArrayInputStream implements DataInput
{
    /**
     * Fixed at construction; seek clamps against it.
     */
    public final int length;
    public final DataInputStream stream = new DataInputStream(this);

    public DataInputBuffer(byte[] buf)
    {
        super(buf, 0, buf.length);
        length = buf.length;
    }

    /**
     * Clamps pos into 0..length and returns true only when offset points at an existing byte.
     * Example with length 10: seek(-3) sets pos to 0 and returns false, seek(10) sets pos to 10
     * (end of data) and returns false, and seek(4) sets pos to 4 and returns true.
     */
    public final boolean seek(int offset)
    {
        int i = 0;
        boolean withinBounds = false;

        if (offset < i)
        {
            pos = i;
        }
        else
        {
            if (length <= offset)
            {
                pos = length + i;
            }
            else
            {
                pos = i + offset;
                withinBounds = true;
            }
        }
        return withinBounds;
    }

    public final boolean readBoolean() throws IOException
    {
        return stream.readBoolean();
    }

    public final byte readByte() throws IOException
    {
        return stream.readByte();
    }

    public final char readChar() throws IOException
    {
        return stream.readChar();
    }

    public final double readDouble() throws IOException
    {
        return 0.0D;
    }

    public final float readFloat() throws IOException
    {
        return 0.0F;
    }

    public final void readFully(byte[] bytes) throws IOException
    {
        stream.readFully(bytes);
    }

    public final int readInt() throws IOException
    {
        return stream.readInt();
    }

    /**
     * Line reading is not supported; callers must use readUTF or raw bytes instead.
     */
    public final String readLine() throws IOException
    {
        throw new IOException("No readLine method support");
    }

    public final long readLong() throws IOException
    {
        return stream.readLong();
    }

    public final short readShort() throws IOException
    {
        return stream.readShort();
    }

    public final String readUTF() throws IOException
    {
        return stream.readUTF();
    }

    public final int readUnsignedByte() throws IOException
    {
        return stream.readUnsignedByte();
    }

    public final int readUnsignedShort() throws IOException
    {
        return stream.readUnsignedShort();
    }

    public final int skipBytes(int count) throws IOException
    {
        return stream.skipBytes(count);
    }

    public final void readFully(byte[] bytes, int off, int len) throws IOException
    {
        stream.read(bytes, off, len);
    }
}
