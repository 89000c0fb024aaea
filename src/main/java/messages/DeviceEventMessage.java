package messages;

import ble2.BleUtils;
import message.Message;
import sorc.BleEvents.GrantResult;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Type 13, the result of a service grant: [grant id u16][result u8, GrantResult order][payload
 * ASCII up to the end]. An unknown result code reads as FAILED.
 */
public class DeviceEventMessage extends Message {
    private short eventType;
    private GrantResult eventValue;
    private String eventData;

    @Override
    public void decode(byte[] in) {
        super.decode(in);
        eventType = (short) BleUtils.readUInt16LE(in, 1);
        int result = BleUtils.readUnsignedByte(in, 3);
        eventValue = result < GrantResult.values().length ? GrantResult.values()[result] : GrantResult.FAILED;
        eventData = new String(Arrays.copyOfRange(in, 4, in.length), Charset.forName("US-ASCII"));
    }

    public short getEventType() {
        return eventType;
    }

    public GrantResult getEventValue() {
        return eventValue;
    }

    public String getEventData() {
        return eventData;
    }
}
