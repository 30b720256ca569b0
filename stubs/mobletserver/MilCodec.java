package mobletserver;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Part of the moblet server STAND-IN: compiles plain XML into binary MIL (a string table and a
 * data part of units) and decodes a posted MIL body back into XML. In a value, "$key" is a
 * reference (unit 129), "{text}" a binding (unit 128), the rest inline strings (unit 3).
 */
final class MilCodec {
    private final Map<String, Integer> strings = new LinkedHashMap<String, Integer>();
    private final ByteArrayOutputStream table = new ByteArrayOutputStream();
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    /** Returns { string table, data } for the document, whose header carries the name. */
    static byte[][] compile(Element root, String name) {
        MilCodec codec = new MilCodec();
        codec.data.write(1);
        codec.varint(1);
        codec.varint(4);
        codec.varint(name.length());
        codec.write(name);
        codec.element(root);
        return new byte[][] { codec.table.toByteArray(), codec.data.toByteArray() };
    }

    private int string(String s) {
        Integer at = strings.get(s);
        if (at == null) {
            at = Integer.valueOf(table.size());
            strings.put(s, at);
            for (int i = 0; i < s.length(); i++) table.write((byte) s.charAt(i));
            table.write(0);
        }
        return at.intValue();
    }

    private void write(String s) {
        for (int i = 0; i < s.length(); i++) data.write((byte) s.charAt(i));
    }

    private void varint(int value) {
        writeVarInt(data, value);
    }

    /** Writes a varint: 7 bits a byte, most significant first, 0x80 on all but the last. */
    static void writeVarInt(ByteArrayOutputStream out, int value) {
        int shift = 28;
        while (shift > 0 && (value >>> shift) == 0) shift -= 7;
        for (; shift > 0; shift -= 7) out.write(((value >>> shift) & 0x7f) | 0x80);
        out.write(value & 0x7f);
    }

    private void element(Element element) {
        NamedNodeMap attributes = element.getAttributes();
        boolean content = false;
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element || isText(child)) content = true;
        }
        data.write(4 | (attributes.getLength() > 0 ? 0x80 : 0) | (content ? 0x40 : 0));
        varint(string(element.getTagName()));
        if (attributes.getLength() > 0) {
            for (int i = 0; i < attributes.getLength(); i++) {
                Attr attribute = (Attr) attributes.item(i);
                data.write(4);
                varint(string(attribute.getName()));
                value(attribute.getValue());
            }
            data.write(1);
        }
        if (content) {
            for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element) element((Element) child);
                else if (isText(child)) value(child.getNodeValue().replaceAll("\\s+", " "));
            }
            data.write(1);
        }
    }

    private static boolean isText(Node node) {
        return (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
                && node.getNodeValue().trim().length() > 0;
    }

    /** Writes a value as inline strings, references and bindings. */
    private void value(String value) {
        StringBuilder inline = new StringBuilder();
        int i = 0;
        while (i < value.length()) {
            char c = value.charAt(i);
            int end = i + 1;
            if (c == '$') {
                while (end < value.length() && (Character.isLetterOrDigit(value.charAt(end))
                        || value.charAt(end) == '_' || value.charAt(end) == '.')) end++;
            } else if (c == '{') {
                end = value.indexOf('}', i);
                if (end == -1) end = i;
                else end++;
            }
            if (end - i < 2) {
                inline.append(c);
                i++;
                continue;
            }
            flush(inline);
            if (c == '$') {
                data.write(129);
                varint(string(value.substring(i + 1, end)));
            } else {
                data.write(128);
                varint(string(value.substring(i + 1, end - 1)));
            }
            i = end;
        }
        flush(inline);
    }

    private void flush(StringBuilder inline) {
        if (inline.length() == 0) return;
        data.write(3);
        write(inline.toString());
        data.write(0);
        inline.setLength(0);
    }

    /** Reads a MIL header and returns the name it carries; p is left on the first unit. */
    static String header(byte[] mil, int[] p) {
        p[0] = 1;
        varint(mil, p);
        varint(mil, p);
        int length = varint(mil, p);
        if (length == 0) length = varint(mil, p);
        p[0] += length;
        return new String(mil, p[0] - length, length, ISO_8859_1);
    }

    /** Decodes the units of a MIL body, read with the string table, into children of parent. */
    static void decode(byte[] mil, byte[] table, Element parent) {
        Document xml = parent.getOwnerDocument();
        int[] p = { 0 };
        header(mil, p);
        Element current = parent;
        Element owner = null; // the element whose attribute list is being read
        String attribute = null;
        StringBuilder value = new StringBuilder();
        while (p[0] < mil.length) {
            int unit = mil[p[0]++] & 0xff;
            if (owner != null) {
                if ((unit == 1 || unit == 4) && attribute != null) {
                    owner.setAttribute(attribute, value.toString());
                    value.setLength(0);
                }
                if (unit == 1) {
                    owner = null;
                    attribute = null;
                } else if (unit == 4) {
                    attribute = stringAt(table, varint(mil, p));
                } else {
                    value.append(valueUnit(unit, mil, p, table));
                }
            } else if (unit == 4 || unit == 68 || unit == 132 || unit == 196) {
                flushText(xml, current, value);
                Element element = xml.createElement(stringAt(table, varint(mil, p)));
                current.appendChild(element);
                if ((unit & 0x80) != 0) owner = element;
                if ((unit & 0x40) != 0) current = element;
            } else if (unit == 1) {
                flushText(xml, current, value);
                current = (Element) current.getParentNode();
            } else {
                value.append(valueUnit(unit, mil, p, table));
            }
        }
        flushText(xml, current, value);
    }

    private static void flushText(Document xml, Element current, StringBuilder value) {
        if (value.length() > 0) current.appendChild(xml.createTextNode(value.toString()));
        value.setLength(0);
    }

    private static String valueUnit(int unit, byte[] mil, int[] p, byte[] table) {
        if (unit == 3) {
            int end = p[0];
            while (mil[end] != 0) end++;
            String s = new String(mil, p[0], end - p[0], ISO_8859_1);
            p[0] = end + 1;
            return s;
        }
        String s = stringAt(table, varint(mil, p));
        return unit == 128 ? "{" + s + "}" : "$" + s;
    }

    private static String stringAt(byte[] table, int offset) {
        int end = offset;
        while (table[end] != 0) end++;
        return new String(table, offset, end - offset, ISO_8859_1);
    }

    private static int varint(byte[] mil, int[] p) {
        int value = 0, b;
        do {
            b = mil[p[0]++] & 0xff;
            value = value << 7 | (b & 0x7f);
        } while ((b & 0x80) != 0);
        return value;
    }
}
