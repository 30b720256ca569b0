package unnamed;

/**
 * Pairs an index with a Document instance.
 *
 * @see     #index
 * @see     #value
 */
public final class IndexedValue {

    /**
     * The index, or -1 if none was given.
     */
    public int index = -1;

    /**
     * The data object itself.
     */
    public Document value;

    /**
     * Creates a new IndexedValue instance for the corresponding Document instance.
     *
     * @param   index The index for the given Document instance.
     * @param   value The Document object to be indexed.
     */
    public IndexedValue(int index, Document value) {

        // Both values are stored as given and neither is checked, so value may be null.
        this.index = index;
        this.value = value;
    }
}
