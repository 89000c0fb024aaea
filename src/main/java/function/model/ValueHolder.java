/*
 * Joins Supplier and Holder, redeclaring get to return the held value of type V.
 */
package function.model;

import holders.Holder;

public interface ValueHolder<V> extends Supplier<V>, Holder<V> {
    V get();
}
