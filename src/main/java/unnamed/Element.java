package unnamed;

/**
 * The element a ModuleEntry refers to.
 */
public final class Element {
}
