/*
 * Thread-safe lazy value using double-checked locking. value holds the UninitializedValue sentinel
 * until the first getValue runs the initializer under lock. Because value is volatile, later reads
 * skip the lock.
 */
package unnamed;

import java.io.Serializable;

import kotlin.jvm.functions.Function0;

public final class SynchronizedLazy implements LazyValue, Serializable {
    public Function0 initializer;
    public Object lock;
    public volatile Object value;

    @Override
    public final Object getValue() {
        Object current = this.value;
        UninitializedValue sentinel = UninitializedValue.INSTANCE;
        if (current != sentinel) {
            return current;
        }
        // The check is repeated under the lock because another thread may have finished
        // initialization between the first read and taking the lock.
        synchronized (this.lock) {
            if (this.value == sentinel) {
                Object result = this.initializer.invoke();
                this.value = result;
                // The initializer is dropped after its single run, releasing whatever it captured.
                this.initializer = null;
                return result;
            }
            return this.value;
        }
    }

    @Override
    public final String toString() {
        // Reading value directly keeps toString from triggering initialization.
        return this.value != UninitializedValue.INSTANCE ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
