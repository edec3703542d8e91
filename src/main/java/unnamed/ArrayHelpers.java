/*
 * Abstract subclass that adds nothing to CollectionArraysKt's helpers.
 */
package unnamed;

public abstract class ArrayHelpers extends CollectionArraysKt {
}
