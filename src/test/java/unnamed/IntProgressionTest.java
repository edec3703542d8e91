/*
 * Checks that a descending progression with elements isn't empty and doesn't equal a different
 * progression.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class IntProgressionTest {
    @Test
    public void descendingProgressionWithElementsIsNotEmpty() {
        IntProgression tenToTwo = new IntProgression(10, 1, -4);
        assertFalse(tenToTwo.isEmpty());
        assertNotEquals(tenToTwo, new IntProgression(5, 3, -1));
    }
}
