/*
 * Decodes the SORC's type-2 reply into two 16-byte blocks, copied out of the input at offsets 1
 * and 17, so later changes to the input array do not reach them.
 */
package command;

import message.Codec;
import message.Message;

/** Type 2, the SORC's CRAM answer: [b1 16][b2 16]. */
public class ChallengeResponse extends Message {
    private byte[] b1;
    private byte[] b2;

    @Override
    public void decode(byte[] in) {
        super.decode(in);
        b1 = Codec.read(in, 1, 16);
        b2 = Codec.read(in, 17, 16);
    }

    public byte[] getB1() {
        return b1;
    }

    public byte[] getB2() {
        return b2;
    }
}
