package elements;

/**
 * An element of a LazyList; the first commit names the type only.
 */
public interface Element {
}
