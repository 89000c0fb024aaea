/*
 * Wraps the final CRAM block as a type-4 message sized by the block, so 16 bytes yields 17.
 */
package command;

import ble2.BleUtils;
import message.Codec;

/** Type 4, the final CRAM block: [b3 16]. */
public class ResponseBuilder {
    private byte[] response;

    public void setResponse(byte[] response) {
        this.response = response;
    }

    public byte[] build() {
        byte[] out = Codec.allocate(4, response.length);
        BleUtils.copyBytes(out, response, 1);
        return out;
    }
}
