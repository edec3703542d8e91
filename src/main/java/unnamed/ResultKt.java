/*
 * Reads the exception out of a result that may be a Failure; any other value, null included,
 * yields null.
 */
package unnamed;

import java.io.Serializable;

public abstract class ResultKt implements Serializable
{

    public static final Throwable exceptionOrNull(Object result) {
        if (result instanceof Failure) {
            return ((Failure) result).exception;
        }
        return null;
    }
}
