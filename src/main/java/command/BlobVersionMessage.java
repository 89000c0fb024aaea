package command;

import ble2.BleUtils;
import message.Message;

/** Type 3, the SORC's BLOB table version during CRAM: [version u32]. */
public class BlobVersionMessage extends Message {
    private long version;

    @Override
    public void decode(byte[] in) {
        super.decode(in);
        version = BleUtils.readInt32LE(in, 1) & 0xFFFFFFFFL;
    }

    public long getVersion() {
        return version;
    }
}
