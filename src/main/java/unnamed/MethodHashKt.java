/*
 * Small reflection helpers, one combining a Method's hash with two ints and one writing two
 * Methods into a StringBuilder.
 */
package unnamed;

import java.lang.reflect.Method;

public abstract class MethodHashKt
{

    /**
     * The sum is multiplied, not added, so an outerRef of 0 always gives 0. Int overflow wraps
     * silently.
     */
    public static final int combineHash(Method fieldGetter, int outerSlot, int outerRef) {
        return (fieldGetter.hashCode() + outerSlot) * outerRef;
    }

    /**
     * Each Method is appended through its toString, with the separator between them and the
     * terminator after.
     */
    public static final void appendMethods(StringBuilder sb, Method method1, String separator, Method method2, String terminator) {
        sb.append(method1);
        sb.append(separator);
        sb.append(method2);
        sb.append(terminator);
    }
}
