package bulk;

/**
 * Answer to a bulk request: the bulk id (16 bytes as by BleUtils.uuidToBytes), the anchor and the
 * revision (ASCII), and the response code.
 */
public interface BulkMetadataRecord {
    byte[] getBulkId();

    byte[] getAnchor();

    byte[] getRevision();

    int getResponseCode();
}
