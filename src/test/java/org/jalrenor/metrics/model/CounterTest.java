/*
 * Checks Counter's bounds: a negative increment throws and leaves the count at 2, while
 * decrementing 2 by 3 gives -1, so counts may go below zero.
 */
package org.jalrenor.metrics.model;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class CounterTest {

    @Test
    public void negativeIncrementThrowsAndDecrementMayGoBelowZero() throws Exception {
        Counter counter = new Counter().increment(2);
        Assertions.assertThrows(Exception.class, () -> counter.increment(-1));
        Assertions.assertEquals(2, counter.getCount());
        Assertions.assertEquals(-1, counter.decrement(3).getCount());
    }
}
