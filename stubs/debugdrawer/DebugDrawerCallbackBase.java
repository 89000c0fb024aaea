/*
 * Stand-in for the debug drawer library's callback holder (no registry serves it).
 */
package debugdrawer;

public final class DebugDrawerCallbackBase {

    private DebugDrawerCallbackBase() {
    }

    /** Marker for objects that listen to a debug drawer. */
    public interface DebugDrawerCallback {
    }
}
