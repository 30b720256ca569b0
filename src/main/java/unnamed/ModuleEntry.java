/*
 * Holds a reader and an element together with an index and start and end positions.
 */
package unnamed;

public final class ModuleEntry
{

    public ByteReader reader;
    public Element element;
    public int index;
    public int start;
    public int end;

    public ModuleEntry(Document module)
    {
    }
}
