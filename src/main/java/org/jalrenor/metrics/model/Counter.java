/*
 * Holds a running double total in an AtomicDouble; increment adds only non-negative deltas, while
 * decrement and reset retry compare-and-set until no other thread changed the value in between.
 * Each mutator returns this for chaining.
 */
package org.jalrenor.metrics.model;

import com.google.common.util.concurrent.AtomicDouble;

public class Counter {

    AtomicDouble count = new AtomicDouble(0);

    public double getCount() {
        return count.get();
    }

    public Counter increment(double delta) throws Exception {
        // A delta of exactly zero passes this check.
        if (delta < 0) {
            throw new Exception("Counter must not be increased by a negative value");
        }
        count.getAndAdd(delta);
        return this;
    }

    public Counter decrement(double delta) {
        double currentValue, newValue;

        do {
            currentValue = count.get();
            newValue = currentValue - delta;
        } while (!count.compareAndSet(currentValue, newValue));

        return this;
    }

    public Counter reset() {
        double currentValue;

        do {
            currentValue = count.get();
        } while (!count.compareAndSet(currentValue, 0));

        return this;
    }
}
