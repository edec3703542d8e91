/*
 * Integer range from first to last, moving by a nonzero step. The constructor moves the end bound
 * back to the last value the steps actually land on, so iteration can stop by equality. equals
 * compares first, last and step; hashCode and toString use only first and last, and all empty
 * ranges compare equal.
 */
package unnamed;

import java.util.Iterator;

public final class IntProgression implements Iterable {

    public final int first;
    public final int last;
    public final int step;

    /**
     * end is not kept as given, because last must be reachable from start in whole steps.
     */
    public IntProgression(int start, int end, int step) {
        int adjustedLast;
        int mod;
        if (step == 0) {
            throw new IllegalArgumentException("Step must be non-zero.");
        }
        // Negating Integer.MIN_VALUE overflows, and the descending branch needs -step.
        if (step == Integer.MIN_VALUE) {
            throw new IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
        }
        this.first = start;
        if (step > 0) {
            // When the range is already empty in this direction, end is stored unchanged.
            if (start >= end) {
                adjustedLast = end;
            } else {
                // Both modulos are normalized into [0, step) before subtracting, because Java's %
                // keeps the sign of the dividend. E.g. start 0, end 10, step 3: endMod 1, startMod
                // 0, mod 1, so last = 9.
                int endMod = end % step;
                if (endMod < 0) {
                    endMod += step;
                }
                int startMod = start % step;
                if (startMod < 0) {
                    startMod += step;
                }
                mod = (endMod - startMod) % step;
                if (mod < 0) {
                    mod += step;
                }
                adjustedLast = end - mod;
            }
        } else if (step < 0) {
            if (start <= end) {
                adjustedLast = end;
            } else {
                // Same adjustment mirrored for descending steps. E.g. start 10, end 1, step -4:
                // startMod 2, endMod 1, mod 1, so last = 2, giving 10, 6, 2.
                int negatedStep = -step;
                int startMod = start % negatedStep;
                if (startMod < 0) {
                    startMod += negatedStep;
                }
                int endMod = end % negatedStep;
                if (endMod < 0) {
                    endMod += negatedStep;
                }
                mod = (startMod - endMod) % negatedStep;
                if (mod < 0) {
                    mod += negatedStep;
                }
                adjustedLast = end + mod;
            }
        } else {
            throw new IllegalArgumentException("Step is zero.");
        }
        this.last = adjustedLast;
        this.step = step;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof IntProgression) {
            // Two empty progressions are equal whatever their bounds; otherwise first, last and
            // step must match.
            if (isEmpty() && ((IntProgression) obj).isEmpty()) {
                return true;
            }
            IntProgression intProgression = (IntProgression) obj;
            if (this.first == intProgression.first && this.last == intProgression.last && this.step == intProgression.step) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        if (isEmpty()) {
            // Every empty range hashes to -1, which keeps hashCode consistent with equals.
            return -1;
        }
        return (this.first * 31) + this.last;
    }

    public final boolean isEmpty() {
        return this.step > 0 ? this.first > this.last : this.first < this.last;
    }

    @Override
    public final Iterator iterator() {
        IntProgressionIterator intProgressionIterator = new IntProgressionIterator();
        intProgressionIterator.step = step;
        intProgressionIterator.last = last;
        // pending starts true only when first can reach last in the step's direction. With nothing
        // to yield, nextValue is set to last.
        intProgressionIterator.pending = step > 0 ? first <= last : first >= last;
        intProgressionIterator.nextValue = intProgressionIterator.pending ? first : last;
        return intProgressionIterator;
    }

    @Override
    public final String toString() {
        // Renders as "first..last", e.g. "0..9".
        StringBuilder sb = new StringBuilder();
        sb.append(this.first);
        sb.append("..");
        sb.append(this.last);
        return sb.toString();
    }
}
