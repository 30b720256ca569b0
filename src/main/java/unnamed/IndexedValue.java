package unnamed;

/**
 * Pairs an index with a Module instance.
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
    public Module value;

    /**
     * Creates a new IndexedValue instance for the corresponding Module instance.
     *
     * @param   index The index for the given Module instance.
     * @param   value The Module object to be indexed.
     */
    public IndexedValue(int index, Module value) {

        // Both values are stored as given and neither is checked, so value may be null.
        this.index = index;
        this.value = value;
    }
}
