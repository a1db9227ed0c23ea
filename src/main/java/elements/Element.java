package elements;

/**
 * An element of a LazyList.
 */
public interface Element {
}
