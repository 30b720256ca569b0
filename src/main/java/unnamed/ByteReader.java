package unnamed;

/**
 * Sequential reader over a byte array, with one read position and one mark. The read methods
 * assume data is not null.
 */
public final class ByteReader {

    /** Internal buffer */
    public byte[] data;

    /** Read position */
    public int position = 0;

    /** Mark position */
    public int mark = 0;

    /** Construct. */
    public ByteReader(byte[] data) {
        // The reader keeps the caller's array itself, so later changes the caller makes to it are
        // seen by the reader.
        this.data = data;
    }

    /** Construct with range. */
    public ByteReader(final byte[] data, final int offset, final int length) {

        // With null input, data stays null and length() reports 0.
        if (data == null) return;

        // The range is copied, so the reader is independent of the source array. offset and length
        // must lie inside it.
        this.data = new byte[length];
        System.arraycopy(data, offset, this.data, 0, length);
    }

    // -------------------------------------------------------------------------

    /**
    * Replaces a range of data in the stream.
    *
    * @param bytes The bytes to insert, or null to only remove the range.
    * @param start The start index to replace from.
    * @param end The end index (exclusive) of the range being replaced.
    */
    public final void replaceRange(final byte[] bytes, final int start, final int end) {

        final byte[] newBytes;
        synchronized (this) {
            if (bytes != null) {
                // The new length is the old length plus the inserted bytes minus the removed
                // range. For example, 10 bytes with [2,5) replaced by 1 byte gives 8. This needs 0
                // <= start <= end <= data.length, and position and mark are not adjusted.
                newBytes = new byte[data.length + bytes.length - (end - start)];
            } else {
                newBytes = new byte[data.length - (end - start)];
            }
            if (bytes != null) {
                System.arraycopy(data, 0, newBytes, 0, start);
                System.arraycopy(bytes, 0, newBytes, start, bytes.length);
                System.arraycopy(data, end, newBytes, start + bytes.length,
                                 data.length - end);
            } else {
                System.arraycopy(data, 0, newBytes, 0, start);
                System.arraycopy(data, end, newBytes, start, data.length - end);
            }
            data = newBytes;
            System.gc();
        }
    }

    /**
    * Returns the next byte in the internal buffer
    * zero-extened, or -1 if EOF.
    *
    * @return the next byte in the internal buffer, zero-extened
    */
    public final int readUnsignedByte() {

        // Masking maps bytes to 0..255, so -1 can only mean end of data.
        return (position < data.length) ? (data[position++] & 0xff) : -1;
    }

    /**
    * Read a block of bytes from the internal buffer.
    *
    * @param buf the destination byte array.
    */
    public synchronized final int readBytes(byte buf[], int offset, int length) {

        if (buf == null) throw new NullPointerException();

        // Check for invalid offset and length values.
        else if (offset < 0 || offset > buf.length || length < 0 ||
                 (offset + length) > buf.length || (offset + length) < 0) {
            throw new IndexOutOfBoundsException();
        }
        // At end of data this returns -1. Otherwise, a request past the end is clipped to what
        // remains.
        if (position >= data.length) return -1;
        if (position + length > data.length) length = data.length - position;
        if (length <= 0) return 0;

        System.arraycopy(data, position, buf, offset, length);
        position += length;
        return length;
    }

    /**
    * Sets a mark at the current position.
    */
    public final synchronized void setMark() {

        mark = position;
    }

    /**
    * Read a var int from the internal buffer.
    *
    * @return a var int from the internal buffer.
    */
    public final int readVarInt() {

        int value = 0;
        int b;
        do {
            b = readUnsignedByte();
            if (b == -1) throw new RuntimeException("Unexpected end of stream");
            // Each byte carries seven bits, most significant group first, and a set high bit means
            // another byte follows. For example, 0x81 0x00 gives 128. Bits above 32 are shifted
            // out without error.
            value = value << 7 | (b & 0x7f);
        } while ((b & 0x80) != 0);
        return value;
    }

    /**
    * Resets the read position to the mark set using ByteReader.setMark.
    */
    public synchronized final void resetToMark() {

        position = mark;
    }

    /**
    * Returns a zero-terminated string from the internal buffer,
    * one character per byte.
    *
    * @return a zero-terminated string from the internal buffer.
    */
    public final String readString() {

        // Each byte maps to the char of the same value, 0..255. The zero terminator is consumed
        // but not returned; without one, reading stops at the end of the data.
        int bufferIndex = 0;
        char[] buffer = new char[30];
        int currentByte;

        // Copy the bytes to a character array.
        while((currentByte = readUnsignedByte()) > 0) {
            // If we fill our buffer, double its size.
            if (buffer.length == bufferIndex) {
                // Capacity doubles from 30: 30, 60, 120.
                char[] newBuffer = new char[2 * buffer.length];
                System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
                buffer = newBuffer;
            }
            buffer[bufferIndex++] = (char) currentByte;
        }
        return new String(buffer, 0, bufferIndex);
    }

    /**
    * Returns a zero-terminated character array from the internal buffer,
    * one character per byte.
    *
    * @return a zero-terminated character array from the internal buffer.
    */
    public final char[] readChars() {

        int bufferIndex = 0;
        char[] buffer = new char[30];
        int currentByte;

        // Copy the bytes to a character array.
        while((currentByte = readUnsignedByte()) > 0) {
            // If we fill our buffer, double its size.
            if (buffer.length == bufferIndex) {
                char[] newBuffer = new char[2 * buffer.length];
                System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
                buffer = newBuffer;
            }
            buffer[bufferIndex++] = (char) currentByte;
        }

        // If necessary, trim the buffer to the characters read.
        if (bufferIndex < buffer.length) {
            // The returned array is sized exactly to the characters read.
            char[] newBuffer = new char[bufferIndex];
            System.arraycopy(buffer, 0, newBuffer, 0, bufferIndex);
            buffer = newBuffer;
        }
        return buffer;
    }

    /**
    * Returns the length of the internal buffer, or 0 if no
    * data is present.
    *
    * @return the length of the internal buffer.
    */
    public final int length() {

        return (data == null) ? 0 : data.length;
    }
}
