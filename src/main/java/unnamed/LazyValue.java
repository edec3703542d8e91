/*
 * A value computed on first use; SynchronizedLazy is the implementation, read through getValue.
 */
package unnamed;

public interface LazyValue {
    Object getValue();
}
