/*
 * Kotlin-style collection, range and result helpers, plus a lazy-value factory. toObjectArray and
 * toTypedArray copy a collection by walking its iterator rather than trusting size(), so a
 * collection that grows or shrinks mid-copy still gives an exact array. clampToUnit bounds a
 * float, and areEqual is a null-tolerant equality test. wrapFailure and lazyValue build Failure
 * and SynchronizedLazy objects with their fields already set.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import kotlin.jvm.functions.Function0;

public abstract class CollectionArraysKt
{

    /**
     * Shared zero-length result, returned for every empty collection so no new array is allocated.
     */
    public static final Object[] EMPTY_ARRAY = new Object[0];

    /**
     * Two nulls are equal; a null first argument equals nothing else, and a non-null one defers to
     * its own equals.
     */
    public static final boolean areEqual(Object a, Object b) {
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }

    /**
     * Clamps value into [min, 1.0]; e.g. min 0 gives 1.0 for 1.5 and 0.0 for -0.2, and any min
     * above 1.0 is an empty range and throws.
     */
    public static final float clampToUnit(float value, float min) {
        if (min > 1.0f) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + 1.0f + " is less than minimum " + min + ".");
        } else if (value < min) {
            return min;
        } else {
            if (value > 1.0f) {
                return 1.0f;
            }
            return value;
        }
    }

    public static final Failure wrapFailure(Throwable th) {
        Failure f = new Failure();
        f.exception = th;
        return f;
    }

    public static final SynchronizedLazy lazyValue(Function0 initializer) {
        SynchronizedLazy lazy = new SynchronizedLazy();
        lazy.initializer = initializer;
        lazy.value = UninitializedValue.INSTANCE;
        // The lazy object locks on itself, so getValue synchronizes on this instance.
        lazy.lock = lazy;
        return lazy;
    }

    /**
     * Sizes the array from size() but stops when the iterator runs out, so the result always
     * matches what was actually iterated.
     */
    public static final Object[] toObjectArray(Collection collection) {
        int size = collection.size();
        if (size == 0) {
            return EMPTY_ARRAY;
        }
        Iterator it = collection.iterator();
        if (!it.hasNext()) {
            return EMPTY_ARRAY;
        }
        Object[] result = new Object[size];
        int i = 0;
        while (true) {
            result[i] = it.next();
            i++;
            if (i >= result.length) {
                if (!it.hasNext()) {
                    return result;
                }
                // Grows by about half when the collection yields more than size() promised; e.g. i
                // = 4 gives (13 >>> 1) = 6. If the arithmetic overflows, capacity jumps to
                // 2147483645, and past that an OutOfMemoryError is raised.
                int newCapacity = i * 3 + 1 >>> 1;
                if (newCapacity <= i) {
                    if (i < 2147483645) {
                        newCapacity = 2147483645;
                    } else {
                        throw new OutOfMemoryError();
                    }
                }
                result = Arrays.copyOf(result, newCapacity);
            } else {
                if (!it.hasNext()) {
                    // The iterator ended early, so the array is trimmed to the i elements actually
                    // filled.
                    return Arrays.copyOf(result, i);
                }
            }
        }
    }

    /**
     * Follows the Collection.toArray(T[]) contract: the given array is reused when large enough,
     * and otherwise a new array of the same component type is made.
     */
    public static final Object[] toTypedArray(Collection collection, Object[] array) {
        int size = collection.size();
        if (size != 0) {
            Iterator it = collection.iterator();
            if (it.hasNext()) {
                Object[] result = size <= array.length ? array : (Object[]) Array.newInstance(array.getClass().getComponentType(), size);
                int i = 0;
                while (true) {
                    result[i] = it.next();
                    i++;
                    if (i >= result.length) {
                        if (!it.hasNext()) {
                            return result;
                        }
                        int newCapacity = i * 3 + 1 >>> 1;
                        if (newCapacity <= i) {
                            if (i < 2147483645) {
                                newCapacity = 2147483645;
                            } else {
                                throw new OutOfMemoryError();
                            }
                        }
                        result = Arrays.copyOf(result, newCapacity);
                    } else {
                        if (!it.hasNext()) {
                            // When the caller's array is reused and has spare slots, the slot
                            // after the last element is nulled to mark the end.
                            if (result == array) {
                                array[i] = null;
                                return array;
                            }
                            return Arrays.copyOf(result, i);
                        }
                    }
                }
            }
        }
        // An empty collection returns the caller's array with its first slot nulled, if it has
        // one.
        if (array.length > 0) {
            array[0] = null;
        }
        return array;
    }
}
