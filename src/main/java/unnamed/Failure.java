/*
 * Serializable wrapper that marks a captured Throwable as a failed result. Equality and hashing
 * come from the wrapped exception.
 */
package unnamed;

import java.io.Serializable;

public final class Failure implements Serializable {

    public Throwable exception;

    public Failure() {
    }

    @Override
    public final boolean equals(Object other) {
        // Both equals and hashCode dereference exception, so it must be non-null before either is
        // called.
        return (other instanceof Failure) && this.exception.equals(((Failure) other).exception);
    }

    @Override
    public final int hashCode() {
        return this.exception.hashCode();
    }

    @Override
    public final String toString() {
        return "Failure(" + this.exception + ")";
    }
}
