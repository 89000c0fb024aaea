/*
 * Declares a named, identifiable function with a signature and a matching test.
 */
package function.model;

public interface Callable<T> extends Identifiable, Nameable {
    String getName();

    String getSignature();

    boolean matches(Object other);
}
