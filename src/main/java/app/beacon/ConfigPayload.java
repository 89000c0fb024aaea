package app.beacon;

/**
 * Gson target for the metadata JSON of a config bulk: {"configBulkMetadata": {"anchor": ...,
 * "revision": ...}}.
 */
final class ConfigPayload {
    Metadata configBulkMetadata;

    static final class Metadata {
        String anchor;
        String revision;
    }
}
