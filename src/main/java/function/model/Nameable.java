/*
 * Marker interface with no methods, so implementing it adds no behavior.
 */
package function.model;

public interface Nameable {
}
