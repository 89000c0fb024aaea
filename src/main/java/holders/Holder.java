/*
 * Single-method interface returning a held V from get, usable as a lambda target.
 */
package holders;

public interface Holder<V> {
    V get();
}
