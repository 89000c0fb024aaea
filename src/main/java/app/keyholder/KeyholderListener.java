package app.keyholder;

public interface KeyholderListener {  // Listens for keyholder readings

    /**
     * Invoked while KeyholderDetector holds SyncLock.LOCK.
     */
    void onReading(KeyholderReading keyholderReading);

}
