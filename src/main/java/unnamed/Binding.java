/*
 * Parses a binding's text once into a target, a slash-separated step path and an optional
 * attribute, then resolves it against a Document each time it is read. resolve picks the start
 * document and node and stores that document in the shared document field; walk, find and format
 * all read that field, so format only makes sense after a resolve or walk on the same binding.
 * Node walks drive the document's own cursor while holding its monitor, the same monitor its
 * synchronized methods use.
 */
package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

/**
 * A binding, "target[/step...][@attribute]": the target is an id registered in the resource store,
 * else a document Document.load finds, whose first element it stands for; "." is the document's
 * currentEntry, else its current node. Each step goes to the first descendant, in document order,
 * whose id (its tag name when it has none) equals the step.
 */
public final class Binding {
    /** The document the last resolve reached; at first the one holding the binding. */
    public Document document;

    /** True for a binding that starts with ".". */
    public boolean bound;

    private String target;
    private String steps = null;
    private String attribute = null;

    public Binding(String text, Document document) {
        this.document = document;
        bound = text.startsWith(".");
        // The '@' is cut off first, so a slash after it belongs to the attribute: "home/p@title"
        // gives target "home", steps "p" and attribute "title", while "home@title" has no steps at
        // all.
        int at = text.indexOf('@');
        if (at != -1) {
            attribute = text.substring(at + 1);
            text = text.substring(0, at);
        }
        int slash = text.indexOf('/');
        if (slash != -1) {
            steps = text.substring(slash + 1);
            text = text.substring(0, slash);
        }
        target = text;
    }

    /**
     * Returns an IndexedValue for the node the binding names, or the attribute's String, as the
     * only element; null when not found.
     */
    public final Object[] resolve(Document context) {
        Document doc;
        int node;
        if (bound) {
            if (context.currentEntry != null) {
                doc = context.currentEntry.value;
                node = context.currentEntry.index;
            } else {
                doc = context;
                node = context.index;
            }
        } else {
            IndexedValue entry = MIDPMoblet.getInstance().getResourceStore().getEntry(target);
            if (entry != null) {
                doc = entry.value;
                node = entry.index;
            } else {
                doc = Document.load(target);
                node = 0;
                if (doc == null) return null;
            }
        }
        // Set before walk because walk, find and format all read this field; a later formatBound
        // reads whatever document this call left here.
        document = doc;
        return walk(node);
    }

    /** The String, or the node's text; "" when not found. */
    public final String formatValue(Document context) {
        return format(resolve(context));
    }

    /** formatValue's text for a bound binding, read from node index of the document. */
    public final String formatBound(int start, int index) {
        return format(walk(index));
    }

    private Object[] walk(int node) {
        // Steps are consumed left to right, each searched under the node the previous step found;
        // once a step misses, node is -1 and the remaining steps are skipped.
        String rest = steps;
        while (rest != null && node != -1) {
            int slash = rest.indexOf('/');
            String step = (slash == -1) ? rest : rest.substring(0, slash);
            rest = (slash == -1) ? null : rest.substring(slash + 1);
            node = find(node, step);
        }
        if (node == -1) return null;
        if (attribute == null) return new Object[] { new IndexedValue(node, document) };
        // getAttribute(node, ...) selects the node, so this leaves the document's cursor on that
        // node's start tag.
        String value = document.getAttribute(node, attribute);
        return (value == null) ? null : new Object[] { value };
    }

    /** The first descendant of the node whose id, else tag name, equals the step, or -1. */
    private int find(int node, String step) {
        // Holding the document's monitor keeps other threads' synchronized calls from moving the
        // cursor between these select and prepare calls.
        synchronized (document) {
            document.select(node);
            int type;
            // The scan ends at the node's own end tag or at the end of the document; on a node
            // without content the first prepare is already that end tag, so nothing is found.
            // Start tags come depth-first, so the first match in document order wins.
            while ((type = document.prepare()) != 1 && !(type == 3 && document.index == node)) {
                if (type == 2) {
                    String key = document.getAttribute("id");
                    if (step.equals(key != null ? key : document.getName())) return document.index;
                }
            }
            return -1;
        }
    }

    private String format(Object[] result) {
        if (result == null) return "";
        if (result[0] instanceof String) return (String) result[0];
        int node = ((IndexedValue) result[0]).index;
        StringBuffer text = new StringBuffer();
        synchronized (document) {
            document.select(node);
            int type;
            // Collects every text event under the node, nested ones included, in order;
            // consecutive inline units form one event, so under p in DocumentTest "te" and "xt"
            // give "text".
            while ((type = document.prepare()) != 1 && !(type == 3 && document.index == node)) {
                if (type == 4) text.append(document.getText());
            }
        }
        return text.toString();
    }
}
