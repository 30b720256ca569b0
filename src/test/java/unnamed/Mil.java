/*
 * Builds a binary MIL document in memory for tests. Each builder call appends one unit to data and
 * returns the builder, so calls chain. Tag names, attribute names, bindings and keys go into a
 * separate NUL-terminated pool, once each, and are written as varint offsets into it. The
 * constructor writes the header with the name first, and document() pairs both streams into a
 * Document.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/** Writes a binary MIL document unit by unit, for tests. */
final class Mil {
    private final ByteArrayOutputStream strings = new ByteArrayOutputStream();
    private final Hashtable offsets = new Hashtable();
    final ByteArrayOutputStream data = new ByteArrayOutputStream();

    Mil(String name) {
        data.write(1);
        varint(1);
        varint(4);
        varint(name.length());
        data.write(name.getBytes(), 0, name.length());
    }

    /**
     * Returns the byte offset of a string in the pool, adding it with a trailing 0 on first use:
     * for example "a" gives 0, then "bc" gives 2, and "a" again gives 0.
     */
    int string(String s) {
        Integer at = (Integer) offsets.get(s);
        if (at == null) {
            at = new Integer(strings.size());
            offsets.put(s, at);
            strings.write(s.getBytes(), 0, s.length());
            strings.write(0);
        }
        return at.intValue();
    }

    void varint(int value) {
        // writeVarInt fills the five-byte buffer from index 0 and returns how many bytes it used,
        // and only those bytes are copied into data.
        byte[] bytes = new byte[5];
        int length = RecordWriter.writeVarInt(value, bytes, 0);
        data.write(bytes, 0, length);
    }

    /** A start of element: 4 plain, 68 content, 132 attributes, 196 both. */
    Mil element(int type, String tag) { data.write(type); varint(string(tag)); return this; }
    Mil attribute(String name) { data.write(4); varint(string(name)); return this; }
    Mil inline(String text) { data.write(3); data.write(text.getBytes(), 0, text.length()); data.write(0); return this; }
    Mil binding(String text) { data.write(128); varint(string(text)); return this; }
    Mil reference(String key) { data.write(129); varint(string(key)); return this; }
    Mil end() { data.write(1); return this; }

    Document document(String name) {
        return new Document(name, data.toByteArray(), strings.toByteArray());
    }
}
