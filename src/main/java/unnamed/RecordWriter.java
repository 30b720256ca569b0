package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

import java.io.IOException;

/**
 * Encodes records from a Module.
 */

public final class RecordWriter {
    /**
     * Document being encoded
     */
    public Document source;
    
    /**
     * If TRUE then no header will be encoded
     */
    public boolean omitHeader = false;
    
    /**
     * If TRUE an extra zero value is written in the header
     */
    public boolean flagged = false;

    public RecordWriter(final Document source, final boolean omitHeader, final boolean flagged) {
        this.source = source;
        this.omitHeader = omitHeader;
        this.flagged = flagged;
    }

    public final byte[] encode(final ByteReader reader, final int endOfRecord) throws IOException {
        // Starts at 1000 bytes and grows through ensureCapacity; the result is trimmed to its
        // exact length at the end.
        byte[] encoded = new byte[1000];
        int nextUnit = 0;
        
        // Add a header which identifies the node
        if (!omitHeader) {
            // The header's fixed bytes and the name's length varint take up to 9 bytes.
            encoded = ensureCapacity(encoded, source.name.length() + 9);
            nextUnit = writeHeader(encoded, nextUnit, flagged, source.name);
        }
        
        int unitType;
        while (true) {
            // Unit types not listed consume only their type byte and write nothing.
            switch (unitType = reader.readUnsignedByte()) {
            case 1:
                encoded = ensureCapacity(encoded, nextUnit + 1);
                encoded[nextUnit++] = 1;
                break;
            
            case 4:
            case 68:
            case 132:
            case 196:
                encoded = ensureCapacity(encoded, nextUnit + 1);
                encoded[nextUnit++] = (byte) unitType;
                final int tagOffset = reader.readVarInt();
                // Five bytes hold any 32-bit varint at 7 bits per byte (5 * 7 = 35).
                encoded = ensureCapacity(encoded, nextUnit + 5);
                nextUnit = writeVarInt(tagOffset, encoded, nextUnit);
                break;
            
            case 3:
                encoded = ensureCapacity(encoded, nextUnit + 1);
                encoded[nextUnit++] = 3;
                encoded = ensureCapacity(encoded, nextUnit + 1);
                final String text = reader.readString();
                encoded = ensureCapacity(encoded, nextUnit + text.length());
                nextUnit = writeString(text, encoded, nextUnit);
                break;
            
            case 128:
                final int bindingIndex = reader.readVarInt();
                
                // Format a registered Binding
                Binding binding = source.getBinding(bindingIndex);
                
                // Without a header, an unbound binding is copied as marker byte 0x80 plus its
                // index; in every other case its formatted text is written as a type 3 string.
                if (omitHeader && !binding.bound) {
                    encoded = ensureCapacity(encoded, nextUnit + 1);
                    encoded[nextUnit++] = -128;
                    encoded = ensureCapacity(encoded, nextUnit + 5);
                    nextUnit = writeVarInt(bindingIndex, encoded, nextUnit);
                    break;
                }
                
                encoded = ensureCapacity(encoded, nextUnit + 1);
                encoded[nextUnit++] = 3;
                // Formatting a binding may move the source's node, its entry and the reader; they
                // are saved here so the loop resumes right after the binding's varint.
                final int indexOfCurrentNode = source.index;
                final int savedPosition = reader.position;
                
                final String formatted;
                final IndexedValue entry;
                
                if ((entry = source.currentEntry) != null && (binding.bound) && entry.value != null) {
                    formatted = binding.formatBound(entry.value.start, entry.index);
                } else {
                    formatted = binding.formatValue(source);
                }
                
                encoded = ensureCapacity(encoded, nextUnit + formatted.length());
                nextUnit = writeString(formatted, encoded, nextUnit);
                
                // Restore the state from before the binding was formatted
                source.currentEntry = entry;
                source.index = indexOfCurrentNode;
                reader.position = savedPosition;
                break;
            
            case 129:
                encoded = ensureCapacity(encoded, nextUnit + 1);
                encoded[nextUnit++] = 3;
                final MIDPMoblet application = MIDPMoblet.getInstance();
                final String value = (String) application.getResourceStore().load(source.readReference(reader));
                
                if (value != null) {
                    encoded = ensureCapacity(encoded, nextUnit + value.length());
                    nextUnit = writeString(value, encoded, nextUnit);
                } else {
                    encoded = ensureCapacity(encoded, nextUnit);
                    // A missing reference still writes an empty type 3 string, so the unit
                    // sequence keeps its shape.
                    nextUnit = writeString("", encoded, nextUnit);
                }
                break;
            }
            
            // Checked after each unit, so at least one unit is always read.
            if (reader.position >= endOfRecord) { break; }
        }
        
        // Remove unused bytes
        if (encoded.length > nextUnit) {
            final byte[] trimmed = new byte[nextUnit];
            System.arraycopy(encoded, 0, trimmed, 0, nextUnit);
            encoded = trimmed;
        }
        
        return encoded;
    }

    /**
     * Write a header node to the record.
     */
    private static int writeHeader(final byte[] to, int offset, final boolean flagged, final String name) {
        // The header is byte 1, varints 1 and 4, an optional 0, the name length and then one byte
        // per character; "ab" without the flag gives 1, 1, 4, 2, 'a', 'b'.
        to[offset++] = 1;
        offset = writeVarInt(1, to, offset);
        offset = writeVarInt(4, to, offset);

        if (flagged) {
            offset = writeVarInt(0, to, offset);
        }

        final char[] nameChars = name.toCharArray();
        offset = writeVarInt(nameChars.length, to, offset);

        for (int t = 0; t < nameChars.length; t++) {
            to[offset++] = (byte) nameChars[t];
        }

        return offset;
    }

    /**
     * Write a VarInt to the given byte array.
     * @param value integer being written
     * @param to byte array to write to
     * @param offset current position is the array
     * @return offset at the next vacant position
     */
    static int writeVarInt(int value, final byte[] to, int offset) {
        // Writes 7-bit groups from the most significant down, setting 0x80 on every byte but the
        // last: 300 becomes 0x82 0x2C. The value must be non-negative, because the signed shift
        // never brings a negative value to 0.
        final byte[] encoded = new byte[5];
        int count = 0;

        do {
            encoded[count++] = (byte) (value & 0x7f);
            value >>= 7;
        } while (value != 0);

        while (count > 1) {
            to[offset++] = (byte) (encoded[--count] | 0x80);
        }

        to[offset++] = encoded[0];
        return offset;
    }

    /**
     * Write a zero-terminated String
     * @param value string being written
     * @param to byte array to write to
     * @param offset current position is the array
     * @return offset at the next vacant position
     */
    static int writeString(final String value, final byte[] to, int offset)
    {
        final int valueLength = value.length();

        for (int t = 0; t < valueLength; t++) {
            // Each char keeps only its low 8 bits; a zero byte ends the string.
            to[offset++] = (byte) value.charAt(t);
        }

        to[offset++] = '\0';
        return offset;
    }

    /**
     * Ensure capacity
     * @return byte array with sufficient capacity
     */
    private static byte[] ensureCapacity(byte[] array, int index) {
        if (array.length <= index) {
            // Grows to twice the requested index, not twice the current length: a 1000-byte array
            // asked for index 1000 becomes 2000 bytes.
            final byte[] grown = new byte[index * 2];
            System.arraycopy(array, 0, grown, 0, array.length);
            array = grown;
        }
        
        return array;
    }
}
