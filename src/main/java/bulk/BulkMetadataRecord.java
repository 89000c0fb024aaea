package bulk;

/**
 * Answer to a bulk request: label is the bulk id (16 bytes as by BleUtils.uuidToBytes),
 * signature the anchor and version the revision (ASCII); revision holds the response code.
 */
public interface BulkMetadataRecord {
    byte[] getLabel();

    byte[] getSignature();

    byte[] getVersion();

    int getRevision();
}
