/*
 * Holds a binary MIL record in memory and exposes it through a pull-parser cursor. The constructor
 * reads the header, scan makes one pass recording each element's start offset, end, parent and
 * tag, and parse rewinds; every later move uses those tables instead of rescanning. The cursor
 * (read position, event type, index, container, text end) is shared state guarded by the
 * document's monitor, and Binding walks move it too, which is why readValue saves and restores it.
 * setAttribute edits bytes in place and shifts the tables; load caches built documents in the
 * resource store.
 */
package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

/**
 * A binary MIL document: a string table and a data part of units. Its cursor is a pull parser
 * with the event types 0 start of document, 1 end of document, 2 start tag, 3 end tag and 4 text.
 * Nodes are numbered in document order, 0 being the first element; the numbers stay valid when
 * setAttribute changes the length of the data.
 */
public final class Document {
    /** The key the document was built under. */
    public String name;

    /** The data part. */
    public ByteReader data;

    /** The current node; on end tags and text, the element they belong to. */
    public int index = -1;

    /** Offset of the first unit after the header. */
    public int start;

    /** The entry a "." binding stands for, or null. */
    public IndexedValue currentEntry = null;

    /** The name without a leading "mil.". */
    public String moduleIndex;

    /** The string table: zero-terminated strings named by their offsets. */
    private byte[] strings;

    /** Per node: offset of its start unit, of its END (or just after its attributes when it has
     * no content), its parent and the string-table offset of its tag name. */
    private int[] offsets = new int[16];
    private int[] ends = new int[16];
    private int[] parents = new int[16];
    private int[] tags = new int[16];
    /**
     * Number of elements recorded; the four arrays may be longer than this.
     */
    private int count = 0;

    /**
     * Type of the last event prepare returned; the next prepare reads it to know where to resume.
     */
    private int eventType = 0;

    /** The element whose content the cursor stands in, -1 at the document level. */
    private int container = -1;

    /** The end of the current text run. */
    private int textEnd;

    public Document(String name, byte[] data, byte[] indexes) {
        this.name = name;
        this.data = new ByteReader(data);
        this.strings = indexes;
        // For "mil.test" this gives "test"; a name without the prefix is kept whole, and null
        // stays null.
        moduleIndex = (name != null && name.startsWith("mil.")) ? name.substring(4) : name;
        // Order matters: readHeader leaves the position just after the name, which becomes start;
        // scan needs start, and parse rewinds the cursor scan has used.
        readHeader(this.data);
        start = this.data.position;
        scan();
        parse();
    }

    /**
     * Returns the document in the resource store under key + ".obj", else builds it from the
     * store's key and key + ".indexes" and caches it there. A record with no string table of its
     * own uses the one of the document its header names. Returns null when key holds nothing.
     */
    public static Document load(String key) {
        RecordStoreCache store = MIDPMoblet.getInstance().getResourceStore();
        // A built document is cached as an object under key + ".obj", so repeated loads return the
        // same instance.
        Object cached = store.load(key + ".obj");
        if (cached instanceof Document) return (Document) cached;
        Object data = store.load(key);
        if (!(data instanceof byte[])) return null;
        byte[] indexes = (byte[]) store.load(key + ".indexes");
        if (indexes == null) {
            // Without a table of its own, the name in the record's header is loaded as another
            // document, by these same rules and recursively, and its string-table array is used as
            // is.
            Document source = load(readHeader(new ByteReader((byte[]) data)));
            if (source == null) return null;
            indexes = source.strings;
        }
        Document document = new Document(key, (byte[]) data, indexes);
        store.put(key + ".obj", document);
        return document;
    }

    /**
     * Reads the header (byte 1, varints 1 and 4, an optional 0, the name's length and chars) and
     * returns the name it holds.
     */
    private static String readHeader(ByteReader reader) {
        // Rewinds first, so it works on a fresh reader or on the document's own, and leaves the
        // position just after the name. A length of 0 means the real length follows in the next
        // varint; each name byte is widened unsigned to one char.
        reader.position = 0;
        reader.readUnsignedByte();
        reader.readVarInt();
        reader.readVarInt();
        int length = reader.readVarInt();
        if (length == 0) length = reader.readVarInt();
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) chars[i] = (char) reader.readUnsignedByte();
        return new String(chars);
    }

    /** Records each element's offset, end, parent and tag in one pass. */
    private void scan() {
        int[] open = new int[16];
        int depth = 0;
        data.position = start;
        int unit;
        // readUnsignedByte gives -1 at the end of the data, which ends the scan. Element units are
        // 4, 68, 132 and 196: bit 0x40 marks content and bit 0x80 an attribute list; 1 is END, 3
        // an inline string, and any other unit carries one varint.
        while ((unit = data.readUnsignedByte()) != -1) {
            if (unit == 4 || unit == 68 || unit == 132 || unit == 196) {
                if (count == offsets.length) {
                    offsets = grow(offsets);
                    ends = grow(ends);
                    parents = grow(parents);
                    tags = grow(tags);
                }
                // Offsets are recorded in data order, so they ascend and nodeAt can binary-search
                // them.
                offsets[count] = data.position - 1;
                tags[count] = data.readVarInt();
                // open is the stack of elements whose content is still open; its top is the new
                // element's parent.
                parents[count] = depth > 0 ? open[depth - 1] : -1;
                if ((unit & 0x80) != 0) skipAttributes();
                if ((unit & 0x40) != 0) {
                    if (depth == open.length) open = grow(open);
                    open[depth++] = count;
                } else {
                    // A content-less element ends right after its tag or attribute list; the END
                    // closing its attributes was consumed by skipAttributes, so it never pops the
                    // stack.
                    ends[count] = data.position;
                }
                count++;
            } else if (unit == 1) {
                // For an element with content, ends holds the offset of its END unit itself, and
                // prepare adds 1 to step past it. An END with nothing open is ignored.
                if (depth > 0) ends[open[--depth]] = data.position - 1;
            } else if (unit == 3) {
                data.readString();
            } else {
                data.readVarInt();
            }
        }
    }

    private static int[] grow(int[] array) {
        int[] grown = new int[array.length * 2];
        System.arraycopy(array, 0, grown, 0, array.length);
        return grown;
    }

    private void skipAttributes() {
        int unit;
        // Consumes the closing END of the list; inline string values are skipped whole, and every
        // other unit (names, bindings, references) is one varint.
        while ((unit = data.readUnsignedByte()) != 1 && unit != -1) {
            if (unit == 3) data.readString();
            else data.readVarInt();
        }
    }

    /** Skips the value units (3, 128, 129) at the read position. */
    private void skipValue() {
        while (true) {
            int at = data.position;
            int unit = data.readUnsignedByte();
            if (unit == 3) data.readString();
            else if (unit == 128 || unit == 129) data.readVarInt();
            else {
                // Backs up so the caller sees the first non-value unit still unread.
                data.position = at;
                return;
            }
        }
    }

    /**
     * Reads the value units at the read position as one string: inline strings as written,
     * references from the resource store, bindings formatted. The cursor is kept across a binding.
     */
    private String readValue() {
        StringBuffer value = new StringBuffer();
        while (true) {
            int at = data.position;
            int unit = data.readUnsignedByte();
            if (unit == 3) {
                value.append(data.readString());
            } else if (unit == 129) {
                // A reference unit's varint names a string-table entry used as a store key; the
                // stored value is cast to String and left out when absent.
                String stored = (String) MIDPMoblet.getInstance().getResourceStore().load(readReference(data));
                if (stored != null) value.append(stored);
            } else if (unit == 128) {
                Binding binding = getBinding(data.readVarInt());
                // formatValue resolves and walks this same document, so the five cursor fields are
                // saved here and put back; without that, getText or getAttribute would leave the
                // caller's parse on another node.
                int position = data.position, type = eventType, node = index, in = container, end = textEnd;
                value.append(binding.formatValue(this));
                data.position = position;
                eventType = type;
                index = node;
                container = in;
                textEnd = end;
            } else {
                data.position = at;
                return value.toString();
            }
        }
    }

    private String stringAt(int offset) {
        ByteReader reader = new ByteReader(strings);
        reader.position = offset;
        return reader.readString();
    }

    /** Returns the offset of a string in the string table, adding it at the end when absent. */
    private int stringOffset(String value) {
        ByteReader reader = new ByteReader(strings);
        while (reader.position < strings.length) {
            int at = reader.position;
            // Linear scan of the zero-terminated strings; on a miss the value is appended after
            // the last one into an array one byte per char plus a terminator larger, and the table
            // array is replaced.
            if (reader.readString().equals(value)) return at;
        }
        byte[] grown = new byte[strings.length + value.length() + 1];
        System.arraycopy(strings, 0, grown, 0, strings.length);
        RecordWriter.writeString(value, grown, strings.length);
        int at = strings.length;
        strings = grown;
        return at;
    }

    /**
     * Moves the read position to the value of an attribute of the node and returns the offset of
     * the attribute's unit. Without it, returns -1 with the read position on the END of the
     * attribute list, or just after the tag when the node has no attributes.
     */
    private int seekAttribute(int node, String attribute) {
        data.position = offsets[node];
        int unit = data.readUnsignedByte();
        data.readVarInt();
        // Without the attribute bit the node has no list: -1 with the position right after the
        // tag, which is where setAttribute inserts a new list.
        if ((unit & 0x80) == 0) return -1;
        while (true) {
            int at = data.position;
            unit = data.readUnsignedByte();
            if (unit == 1 || unit == -1) {
                // Backs up onto the END so a new attribute is inserted before it.
                data.position = at;
                return -1;
            } else if (unit == 3) {
                data.readString();
            } else {
                int name = data.readVarInt();
                // Only unit 4 is an attribute name; the value units with a varint, 128 and 129,
                // are read and passed over.
                if (unit == 4 && stringAt(name).equals(attribute)) return at;
            }
        }
    }

    // -------------------------------------------------------------------------

    /** Goes back to the start of the document. */
    public final synchronized void parse() {
        data.position = start;
        eventType = 0;
        index = -1;
        container = -1;
    }

    /** Makes node i current, as its start tag. */
    public final synchronized void select(int i) {
        index = i;
        // Marked as a start tag, so the next prepare enters the node's content or, without
        // content, reports its end tag.
        eventType = 2;
        data.position = offsets[i];
    }

    /** Moves to the next event and returns its type. */
    public final synchronized int prepare() {
        // End of document is sticky: later calls keep returning 1 without reading.
        if (eventType == 1) return 1;
        if (eventType == 2) {
            data.position = offsets[index];
            int unit = data.readUnsignedByte();
            // No content: the next event is this node's own end tag, reported without reading
            // further, with the position moved to ends, just after the tag or attribute list.
            if ((unit & 0x40) == 0) {
                data.position = ends[index];
                eventType = 3;
                return 3;
            }
            data.readVarInt();
            if ((unit & 0x80) != 0) skipAttributes();
            // Entering content: text and END units met from here belong to this node.
            container = index;
        } else if (eventType == 3) {
            // ends points at the END unit for a node with content, so +1 steps past it; for one
            // without, ends is already past its start unit. The enclosing element becomes the
            // container again.
            data.position = ((data.data[offsets[index]] & 0x40) != 0) ? ends[index] + 1 : ends[index];
            container = parents[index];
        } else if (eventType == 4) {
            data.position = textEnd;
        }
        int at = data.position;
        int unit = data.readUnsignedByte();
        // Peek at the unit after the previous event: an element becomes current by offset lookup;
        // a run of value units is one text event owned by the container; END closes the container;
        // anything else, an END at document level or the data's end, is end of document.
        if (unit == 4 || unit == 68 || unit == 132 || unit == 196) {
            index = nodeAt(at);
            eventType = 2;
        } else if (unit == 3 || unit == 128 || unit == 129) {
            data.position = at;
            skipValue();
            textEnd = data.position;
            index = container;
            eventType = 4;
        } else if (unit == 1 && container != -1) {
            index = container;
            eventType = 3;
        } else {
            eventType = 1;
        }
        // The position is left on the event's first unit; getText reads the text run from there.
        data.position = at;
        return eventType;
    }

    /** Like prepare, passing over text. */
    public final synchronized int nextTag() {
        int type;
        while ((type = prepare()) == 4);
        return type;
    }

    private int nodeAt(int offset) {
        // Binary search over the ascending offsets; -1 when no element starts at that offset.
        int low = 0, high = count - 1;
        while (low <= high) {
            int middle = (low + high) >>> 1;
            if (offsets[middle] < offset) low = middle + 1;
            else if (offsets[middle] > offset) high = middle - 1;
            else return middle;
        }
        return -1;
    }

    public final synchronized int getEventType() {
        return eventType;
    }

    /** The tag name on a start or end tag, else null. */
    public final synchronized String getName() {
        return (eventType == 2 || eventType == 3) ? stringAt(tags[index]) : null;
    }

    /** The text of a text event, else null. */
    public final synchronized String getText() {
        if (eventType != 4) return null;
        // Restores the position, so getText can be called again and the cursor does not move.
        int saved = data.position;
        String text = readValue();
        data.position = saved;
        return text;
    }

    /** Moves the read position to the end of the current element's content. */
    public final synchronized void mark() {
        // For an element with content this is the offset of its END unit; DocumentTest reads it
        // through getPosition as the end of the range it encodes.
        data.position = ends[index];
    }

    public final synchronized int getPosition() {
        return data.position;
    }

    /** An attribute of the current node, or null. */
    public final synchronized String getAttribute(String attribute) {
        // Works on the current node whatever the event; only the read position moves, and it is
        // restored.
        int saved = data.position;
        String value = null;
        if (seekAttribute(index, attribute) != -1) value = readValue();
        data.position = saved;
        return value;
    }

    public final synchronized String getAttribute(int node, String attribute) {
        // select leaves the cursor on the node's start tag afterwards, so a caller in the middle
        // of a parse loses its place.
        select(node);
        return getAttribute(attribute);
    }

    public final synchronized String getTagName(int node) {
        select(node);
        return getName();
    }

    public final synchronized int[] getChildren(int node) {
        select(node);
        return getChildIndices();
    }

    /** The node numbers of the current node's child elements. */
    public final synchronized int[] getChildIndices() {
        // found is sized to count so it can hold any set of children before the copy trims it.
        int[] found = new int[count];
        int size = 0;
        // Descendants follow a node contiguously, and the first later node outside the subtree has
        // a lower-numbered ancestor as parent, so the loop stops there. Example: node 1's children
        // are 2 to 5; node 6 has parent 0 and ends the loop. At document level, index -1, the
        // roots are returned.
        for (int j = index + 1; j < count && parents[j] >= index; j++) {
            if (parents[j] == index) found[size++] = j;
        }
        int[] children = new int[size];
        System.arraycopy(found, 0, children, 0, size);
        return children;
    }

    public final synchronized boolean isActive(int node) {
        // Only the exact value "false" makes a node inactive; a missing attribute counts as
        // active.
        return !"false".equals(getAttribute(node, "active"));
    }

    public final synchronized boolean isVisible() {
        return !"false".equals(getAttribute("visible"));
    }

    /**
     * Sets an attribute of the node to one inline string, adding the attribute, and the
     * attribute bit of the node, when absent.
     */
    public final synchronized void setAttribute(int node, String attribute, String value) {
        byte[] bytes = new byte[value.length() + attribute.length() + 10];
        int length = 0;
        boolean found = seekAttribute(node, attribute) != -1;
        // Read before replaceRange changes the bytes at the node's unit.
        boolean hadAttributes = (data.data[offsets[node]] & 0x80) != 0;
        // seekAttribute left the position on the old value, on the END of the list, or just after
        // the tag, and the edit starts there.
        int from = data.position;
        if (found) {
            skipValue();
        } else {
            // Absent attribute: a name unit, 4 and its string-table offset, is inserted, and to
            // equals from, so nothing is removed.
            bytes[length++] = 4;
            length = RecordWriter.writeVarInt(stringOffset(attribute), bytes, length);
        }
        int to = data.position;
        bytes[length++] = 3;
        length = RecordWriter.writeString(value, bytes, length);
        // A node without attributes gets a whole new list closed by END, and its unit gains bit
        // 0x80: 4 becomes 132 and 68 becomes 196.
        if (!hadAttributes) bytes[length++] = 1;
        byte[] unit = new byte[length];
        System.arraycopy(bytes, 0, unit, 0, length);
        data.replaceRange(unit, from, to);
        if (!hadAttributes) data.data[offsets[node]] |= (byte) 0x80;
        int delta = length - (to - from);
        // Every offset and end at or after the edited range shifts by delta. A content-less node
        // without attributes has ends equal to to, so its end moves past the new list too; the
        // edited node's own unit lies before from and keeps its offset.
        for (int i = 0; i < count; i++) {
            if (offsets[i] >= to && i != node) offsets[i] += delta;
            if (ends[i] >= to) ends[i] += delta;
        }
        // The bytes have moved, so the cursor is reset onto the edited node's start tag.
        select(node);
    }

    /** The Binding whose text stands at the string-table offset. */
    public final synchronized Binding getBinding(int offset) {
        return new Binding(stringAt(offset), this);
    }

    /** The Binding an attribute of the current node holds, or null. */
    public final synchronized Binding findBinding(String attribute) {
        int saved = data.position;
        Binding binding = null;
        // Only a value whose first unit is a binding (128) counts; an inline or reference value
        // gives null.
        if (seekAttribute(index, attribute) != -1 && data.readUnsignedByte() == 128) {
            binding = getBinding(data.readVarInt());
        }
        data.position = saved;
        return binding;
    }

    /** Reads a reference unit's varint and returns the resource-store key it names. */
    public final synchronized String readReference(ByteReader reader) {
        // Advances the given reader past the varint.
        return stringAt(reader.readVarInt());
    }
}
