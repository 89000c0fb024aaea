/*
 * Single-method interface returning a V from get, usable as a lambda target.
 */
package function.model;

public interface Supplier<V> {
    V get();
}
