/*
 * Sentinel that SynchronizedLazy holds in value until its initializer has run.
 */
package unnamed;

public final class UninitializedValue {
    public static final UninitializedValue INSTANCE = new UninitializedValue();

    private UninitializedValue() {
    }
}
