/*
 * Assembles the first CRAM message from four values that must all be set before build. The address
 * is ASCII-encoded and placed after the three 16-byte blocks. For example, "AA:BB:CC:DD:EE:FF" (17
 * characters) gives 1 + 48 + 4 + 17 = 70 bytes, with its length prefix at offset 49.
 */
package command;

import ble2.BleUtils;
import message.Codec;

import java.nio.charset.Charset;

/**
 * Type 1, first CRAM message: [sorcId 16][leaseTokenId 16][challenge 16][device address,
 * length-prefixed ASCII]. The ids are UUID strings, written as by BleUtils.uuidToBytes.
 */
public class InitialChallengeBuilder {
    private String deviceAddress;
    private String sorcId;
    private String leaseTokenId;
    private byte[] challenge;

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public void setSorcId(String sorcId) {
        this.sorcId = sorcId;
    }

    public void setLeaseTokenId(String leaseTokenId) {
        this.leaseTokenId = leaseTokenId;
    }

    public void setChallenge(byte[] challenge) {
        this.challenge = challenge;
    }

    public byte[] build() {
        byte[] address = deviceAddress.getBytes(Charset.forName("US-ASCII"));
        byte[] out = Codec.allocate(1, 48 + 4 + address.length);
        BleUtils.copyBytes(out, BleUtils.uuidToBytes(sorcId), 1);
        BleUtils.copyBytes(out, BleUtils.uuidToBytes(leaseTokenId), 17);
        // The challenge is copied as given, and the layout reserves 16 bytes for it at offset 33.
        BleUtils.copyBytes(out, challenge, 33);
        BleUtils.writeLengthPrefixed(out, address, 49);
        return out;
    }
}
