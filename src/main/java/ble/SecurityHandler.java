/*
 * Runs a challenge-response handshake over a frame transport, then carries messages through an
 * encrypted session. connect() opens the transport. When the transport reports CONNECTED,
 * startHandshake sends an AES-CBC encrypted random nonce as the initial challenge. Incoming frames
 * reach onDataReceived: outside CONNECTED and BLOB_TRANSFER they are parsed as plain CRAM
 * messages, otherwise the CramSession decrypts them. A verified ChallengeResponse yields a reply
 * plus a session IV built from both nonces, and the next onTransferComplete reports CONNECTED. A
 * BLOB version mismatch can first push the lease BLOB and restart CRAM, with the private State
 * field deciding how each transport event is read.
 */
package ble;

import ble2.MessageParser;
import command.BlobAck;
import command.BlobBuilder;
import command.BlobRequest;
import command.BlobVersionMessage;
import command.ChallengeResponse;
import command.InitialChallengeBuilder;
import command.ResponseBuilder;
import logging.SdkLog;
import logging.LogEntry;
import logging.LogField;
import logging.Logger;
import message.DataMessage;
import message.Message;
import messages.DisconnectMessage;
import session.CramSession;
import session.CramSessionImpl;
import sorc.BleEvents.ConnectionState;
import sorc.BleEvents.ErrorCode;
import sorc.BleEvents.ConnectionError;

import com.teldetec.secureaccess.ble.model.lease.LeaseToken;
import com.teldetec.secureaccess.ble.model.lease.LeaseTokenBlob;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * Implements FrameListener so the transport's callbacks drive every state change. Callers only use
 * connect, disconnect, sendMessage and getMtu.
 */
public class SecurityHandler implements FrameTransport.FrameListener {

    // Static fields
    private static final String TAG = SecurityHandler.class.getSimpleName();

    static {
        // Add BouncyCastle provider (AES CRAM).
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    /** Receives connection events and messages from the security layer. */
    interface Callback {
        void onError(ErrorCode err);
        void onRssi(int rssi);
        void onStateChanged(ConnectionState newState, ConnectionError error);
        /**
         * The id passed is lastMessageId, the id of the most recent sendMessage call, not one
         * taken from the acknowledgement itself.
         */
        void onMessageAcked(int messageId);
        /**
         * Receives decrypted messages other than BlobRequest and DisconnectMessage, which this
         * class handles itself.
         */
        void onMessageReceived(Message msg);
    }

    /**
     * Internal progress, kept separate from the ConnectionState values reported outward. It
     * decides whether incoming data is decrypted or parsed as CRAM, and what a transfer completion
     * means.
     */
    private enum State {
        CONNECTING,
        CRAM,
        BLOB_TRANSFER,
        CRAM_STAGE_2,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTED,
    }

    // Instance fields
    private Callback callback;
    private FrameTransport transport;
    /**
     * Local random challenge, one 16-byte AES block; regenerated on every startCram and later
     * compared against the SORC's proof.
     */
    private byte[] nonce = new byte[16];
    /**
     * Filled by buildFinalResponse with the nonce recovered from the SORC's reply, then mixed with
     * nonce by computeIv.
     */
    private byte[] remoteNonce = new byte[16];
    /**
     * Encrypted local nonce sent as the challenge. buildFinalResponse XORs it again to recover the
     * remote nonce.
     */
    private byte[] block0 = new byte[16];
    /**
     * block1 and block2 hold the two 16-byte blocks of the SORC's ChallengeResponse;
     * verifyResponse stores them for buildFinalResponse.
     */
    private byte[] block1 = new byte[16];
    private byte[] block2 = new byte[16];
    /**
     * Not reassigned anywhere in this class, so every cipher.init here uses the same IV value.
     */
    private byte[] iv = new byte[16];

    private LeaseToken lease;
    private LeaseTokenBlob leaseInfo;
    private String deviceAddress;
    private Cipher cipher;
    private SecretKeySpec keySpec;

    /**
     * Written by sendMessage before sending, so onTransferComplete can report which message
     * finished.
     */
    private int lastMessageId;
    /**
     * Created fresh per connection in startHandshake and initialised with the derived IV before
     * CRAM stage 2. Used for all traffic once CONNECTED.
     */
    private CramSession cramSession;

    private State state = State.DISCONNECTED;

    /**
     * Set when the SORC acknowledges a BLOB and cleared per connection. While set,
     * checkBlobVersion reports LEASE_EXPIRED instead of sending the BLOB again.
     */
    private boolean blobAcked = false;

    /**
     * Registers itself as the transport's listener but does not open it; connect() must be called
     * to start.
     */
    SecurityHandler(Callback callback, FrameTransport transport, LeaseToken lease, LeaseTokenBlob leaseInfo, String deviceAddress) {
        this.callback = callback;
        this.transport = transport;
        this.transport.setListener(this);
        this.lease = lease;
        this.leaseInfo = leaseInfo;
        this.deviceAddress = deviceAddress;
    }

    /**
     * Builds 16 bytes from both arrays, which must each hold at least 16 bytes. With arr0 = 00..0F
     * and arr1 = 10..1F the result is 10 11 12 13 00 01 02 03 1C 1D 1E 1F 0C 0D 0E 0F.
     */
    private static byte[] combineHalves(byte[] arr0, byte[] arr1) {
        byte[] result = new byte[16];

        for (int i = 0; i < 16; i++) {
            if (i <= 3) {
                // Bytes 0-3 from arr1[0..3]
                result[i] = arr1[i];
            } else if (i > 3 && i <= 7) {
                // Bytes 4-7 from arr0[0..3]
                result[i] = arr0[i - 4];
            } else if (i > 7 && i <= 11) {
                // Bytes 8-11 from arr1[12..15]
                result[i] = arr1[i + 4];
            } else if (i > 11 && i <= 15) {
                // Bytes 12-15 from arr0[12..15]
                result[i] = arr0[i];
            }
        }

        return result;
    }

    /**
     * Compares the lease's counter string with the SORC's version and ends in one of three
     * outcomes. With local "5": remote 7 gives SECURITY_ERROR, remote 5 gives LEASE_EXPIRED, and
     * remote 3 sends the BLOB. An unparsable counter counts as 0, so any positive remote version
     * fails.
     */
    private void checkBlobVersion(long remoteVersion) {
        int localVersion = 0;
        try {
            localVersion = Integer.parseInt(leaseInfo.getBlobMessageCounter());
        } catch (NumberFormatException e) {
            // Assume no 'current BLOB'.
            SdkLog.warn(TAG, "Invalid BLOB message counter: " + leaseInfo.getBlobMessageCounter());
        }

        if (localVersion < remoteVersion) {
            // The SORC has a newer BLOB than the local one.
            SdkLog.warn(TAG, String.format(Locale.US, "BLOB update failed, local version = %d, remote version = %d",
                    localVersion, remoteVersion));

            callback.onStateChanged(ConnectionState.ERROR, ConnectionError.SECURITY_ERROR);
            return;
        }

        if (localVersion == remoteVersion || blobAcked) {
            // The SORC already has our BLOB (or already acknowledged it), so the lease must have expired.
            SdkLog.warn(TAG, "SORC already has most recent BLOB, cannot update. "  +
                    "Connection must have failed due to expired lease.");

            callback.onStateChanged(ConnectionState.ERROR, ConnectionError.LEASE_EXPIRED);
            return;
        }

        // We have a newer BLOB than the SORC, so send it.
        state = State.BLOB_TRANSFER;

        String format = "Connection requires BLOB update, starting transmission";
        SdkLog.log(new LogEntry(SdkLog.LogEvent.connectionTransferringBLOB,
                Logger.LogLevel.DEBUG, format)
            .with(LogField.sorcID, this.leaseInfo.getSorcId())
            .build());

        // The outward state change is reported before sending. The end of this transfer then
        // arrives in onTransferComplete while state is still BLOB_TRANSFER.
        callback.onStateChanged(ConnectionState.BLOB_TRANSFER, ConnectionError.NO_ERROR);
        BlobBuilder blobBuilder = new BlobBuilder();
        blobBuilder.setBlobBytes(leaseInfo.getBlobBytes());
        // The BLOB goes to the transport directly, not through cramSession.encrypt.
        transport.sendData(blobBuilder.build());
    }

    /**
     * Draws a fresh nonce and encrypts it as a single block with NoPadding, so 16 bytes in give 16
     * bytes out. The ciphertext is kept as block0 for buildFinalResponse.
     */
    private byte[] generateChallenge() throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException {
        SecureRandom r = new SecureRandom();
        r.nextBytes(nonce);

        cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
        block0 = cipher.doFinal(nonce);
        return block0;
    }

    /**
     * Only meaningful after buildFinalResponse has set remoteNonce; handleCramMessage calls it
     * right after a successful verifyResponse.
     */
    private byte[] computeIv() {
        return SecurityHandler.combineHalves(nonce, remoteNonce);
    }

    /**
     * Reached only for decrypted traffic while CONNECTED or in BLOB_TRANSFER.
     */
    private void handleBlobRequest(BlobRequest msg) {
        SdkLog.debug(TAG, "Handling BLOB request");
        checkBlobVersion(msg.getVersion());
    }

    /**
     * Dispatches on message type; any type other than the three checked here is ignored.
     */
    private void handleCramMessage(Message m) {
        SdkLog.debug(TAG, "Handling CRAM message");
        if (m instanceof BlobVersionMessage) {
            checkBlobVersion(((BlobVersionMessage)m).getVersion());
        } else if (m instanceof ChallengeResponse) {
            ChallengeResponse crm = (ChallengeResponse)m;
            byte[] b1 = crm.getB1();
            byte[] b2 = crm.getB2();

            SdkLog.debug(TAG, "B1= " + (new BigInteger(1, b1)).toString(16));
            SdkLog.debug(TAG, "B2= " + (new BigInteger(1, b2)).toString(16));

            try {
                // verifyResponse returns the 16-byte reply block on success and an empty array
                // when the proof does not match, so the length check separates the two.
                byte[] response = verifyResponse(b1, b2);

                if (response.length == 16) {
                    ResponseBuilder rb = new ResponseBuilder();

                    rb.setResponse(response);
                    // The session is initialised before the state change and the send. Once this
                    // transfer completes, onTransferComplete sees CRAM_STAGE_2 and reports
                    // CONNECTED.
                    cramSession.init(computeIv());
                    state = State.CRAM_STAGE_2;

                    SdkLog.debug(TAG, "Sending response mobile to SORC in CRAM stage 2.");
                    transport.sendData(rb.build());
                } else {
                    SdkLog.warn(TAG, "Invalid ResponseChallengeSorcToMobileMessage received.");
                    this.disconnect();
                    callback.onStateChanged(ConnectionState.ERROR, ConnectionError.SECURITY_ERROR);
                }
            } catch (InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
                SdkLog.error(TAG, e);
            }
        } else if (m instanceof BlobAck) {
            SdkLog.debug(TAG, "BLOB got ACK from RTU, restarting CRAM");
            // Set before restarting, so a later equal-version check ends in LEASE_EXPIRED rather
            // than another transfer.
            blobAcked = true;
            this.restartAfterBlob();
        }
    }

    /**
     * Checks that the SORC knows the key: decrypt block2, XOR with block1, rotate left one byte,
     * and compare with the local nonce. Both blocks must be 16 bytes for xorBytes and rotateLeft
     * to accept them.
     */
    private byte[] verifyResponse(byte[] resBlock1, byte[] resBlock2) throws  InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        byte[] result;

        this.block1 = resBlock1;
        this.block2 = resBlock2;

        // c1
        cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
        byte[] c1 = cipher.doFinal(block2);

        // r3
        byte[] r3 = SecurityHandler.xorBytes(c1, block1);

        // r4
        byte[] r4 = rotateLeft(r3);

        SdkLog.debug(TAG, "b0: " + (new BigInteger(1, block0)).toString(16));
        SdkLog.debug(TAG, "b1: " + (new BigInteger(1, block1)).toString(16));
        SdkLog.debug(TAG, "b2: " + (new BigInteger(1, block2)).toString(16));

        if (Arrays.equals(r4, nonce)) {
            result = buildFinalResponse();
        } else {
            result = new byte[0];
        }

        return result;
    }

    /**
     * Reads two hex characters per byte, high nibble first, so "0aFF" gives {0x0A, (byte)0xFF}.
     * startCram passes only 32-character strings here, giving 16 bytes.
     */
    private static byte[] hexToBytes(String str) {
        int len = str.length();
        byte[] bytes = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
                    + Character.digit(str.charAt(i+1), 16));
        }

        return bytes;
    }

    /**
     * Shifts every byte one place toward index 0 and wraps the first to the end: [a0, a1, ...,
     * a15] becomes [a1, ..., a15, a0].
     */
    private static byte[] rotateLeft(byte[] array) {
        if(array.length != 16) {
            throw new IllegalArgumentException("input must be 16 byte (128 bit)");
        }

        byte[] rotated = new byte[16];
        rotated[15] = array[0];
        for(int i = 15; i > 0; i--) {
            rotated[i - 1] = array[i];
        }
        return rotated;
    }

    /**
     * Inverse of rotateLeft: [a0, ..., a14, a15] becomes [a15, a0, ..., a14].
     */
    private static byte[] rotateRight(byte[] array) {
        if(array.length != 16) {
            throw new IllegalArgumentException("input must be 16 byte (128 bit)");
        }

        byte[] rotated = new byte[16];
        rotated[0] = array[15];
        for(int i = 15; i > 0; i--) {
            rotated[i] = array[i - 1];
        }
        return rotated;
    }

    /**
     * Reruns CRAM on the same connection, keeping the existing cramSession and leaving blobAcked
     * true, unlike startHandshake.
     */
    private void restartAfterBlob() {
        SdkLog.debug(TAG, "Restarting after BLOB");
        try {
            startCram();
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | NoSuchProviderException | IllegalBlockSizeException | InvalidKeyException | InvalidAlgorithmParameterException | BadPaddingException e) {
            SdkLog.error(TAG, e);
            callback.onStateChanged(ConnectionState.ERROR, ConnectionError.SECURITY_ERROR);
        }
    }

    /**
     * Enters CRAM, builds the AES key from the lease's hex access key, creates a fresh cipher and
     * sends the initial challenge. Exceptions propagate to the caller, which reports
     * SECURITY_ERROR.
     */
    private void startCram() throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, IllegalBlockSizeException, InvalidKeyException, InvalidAlgorithmParameterException, BadPaddingException {
        state = State.CRAM;

        if(lease.getSorcAccessKey().length() != 32) {
            throw new InvalidKeyException("Illegal key string length (expecting 32 chars): " + lease.getSorcAccessKey().length());
        }

        byte[] keyBytes = SecurityHandler.hexToBytes(lease.getSorcAccessKey());

        if(keyBytes.length == 0 || keyBytes.length > 16) {
            throw new InvalidKeyException("Illegal key byte length (expecting 16): " + keyBytes.length);
        }

        // Takes exactly the first 16 bytes of the decoded key, giving AES-128.
        keySpec = new SecretKeySpec(keyBytes, 0, 16, "AES");
        // NoPadding requires whole 16-byte blocks, which every input in this class is.
        cipher = Cipher.getInstance("AES/CBC/NoPadding", "SC");
        
        byte[] challenge = generateChallenge();
        InitialChallengeBuilder builder = new InitialChallengeBuilder();

        builder.setDeviceAddress(deviceAddress);
        builder.setSorcId(lease.getSorcId());
        builder.setLeaseTokenId(lease.getLeaseTokenId());
        builder.setChallenge(challenge);

        SdkLog.debug(TAG, "Sending initial challenge to SORC");
        transport.sendData(builder.build());
    }
    
    /**
     * Starts a per-connection handshake, so the session and the BLOB flag are reset here rather
     * than in restartAfterBlob.
     */
    private void startHandshake() {
        SdkLog.debug(TAG, "Starting security handshakes ...");

        cramSession = new CramSessionImpl();
        blobAcked = false;

        try {
            startCram();
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | NoSuchProviderException | IllegalBlockSizeException | InvalidKeyException | InvalidAlgorithmParameterException | BadPaddingException e) {
            SdkLog.warn(TAG, "Exception during CRAM");
            callback.onStateChanged(ConnectionState.ERROR, ConnectionError.SECURITY_ERROR);
        }
    }

    /**
     * Decrypts block1 and XORs it with block0 to recover the SORC's nonce, stored as remoteNonce.
     * It then rotates that nonce right, XORs it with block2 and encrypts the result to form the
     * reply block b3.
     */
    private byte[] buildFinalResponse() throws BadPaddingException, IllegalBlockSizeException, InvalidKeyException, InvalidAlgorithmParameterException {
        cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
        byte[] d = cipher.doFinal(block1);
        byte[] r5 = SecurityHandler.xorBytes(d, block0);
        remoteNonce = r5;
        r5 = SecurityHandler.rotateRight(r5);

        cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
        byte[] b3 = cipher.doFinal(SecurityHandler.xorBytes(r5, block2));

        SdkLog.debug(TAG, "b3: " + (new BigInteger(1, b3)).toString(16));

        return b3;
    }

    /**
     * Byte-wise XOR of equal-length arrays, for example 0x0F ^ 0xF0 = 0xFF. Unequal lengths throw
     * IllegalArgumentException.
     */
    private static byte[] xorBytes(byte[] arr0, byte[] arr1) {
        if(arr0.length != arr1.length) {
            throw new IllegalArgumentException("arr0 and arr1 must have the same length!");
        }

        byte[] xor = new byte[arr0.length];

        for(int i = 0; i < arr0.length; i++) {
            xor[i] = (byte) ((arr0[i] ^ arr1[i]) & 0xFF);
        }

        return xor;
    }

    /**
     * Resetting to DISCONNECTED lets a later connect() call proceed.
     */
    @Override
    public void onError(ErrorCode error) {
        SdkLog.debug(TAG, "Error: " + error.name());
        this.state = State.DISCONNECTED;
        this.callback.onError(error);
    }

    @Override
    public void onRssi(int rssi) {
        this.callback.onRssi(rssi);
    }

    /**
     * A transport CONNECTED is not forwarded: the outward state becomes CRAM_STAGE and the
     * handshake starts, and onTransferComplete reports the real CONNECTED later. CONNECTING is
     * forwarded without changing state; every other value resets to DISCONNECTED and is forwarded.
     */
    @Override
    public void onStateChanged(ConnectionState newState, ConnectionError error) {
        SdkLog.debug(TAG, "State changed : " + newState.name());
        if(newState != ConnectionState.CONNECTING) {
            if(newState == ConnectionState.CONNECTED) {
                callback.onStateChanged(ConnectionState.CRAM_STAGE, ConnectionError.NO_ERROR);
                this.startHandshake();
                return;
            } else {
                this.state = State.DISCONNECTED;
            }
        }
        this.callback.onStateChanged(newState, error);
    }

    /**
     * What a finished transfer means depends on the state at that moment.
     */
    @Override
    public void onTransferComplete() {
        if (state == State.BLOB_TRANSFER) {
            // We successfully sent our BLOB to the SORC, so wait for its ACK.
            SdkLog.debug(TAG, "BLOB transfer complete, going back to CRAM stage and waiting for RTU ACK");
            // Returning to CRAM makes the next incoming frame, the expected BlobAck, go through
            // MessageParser instead of cramSession.decrypt.
            state = State.CRAM;
            callback.onStateChanged(ConnectionState.CRAM_STAGE, ConnectionError.NO_ERROR);
        } else if (state == State.CRAM_STAGE_2) {
            // CRAM stage 2 completed, the connection is now authenticated and we are connected.
            SdkLog.info(TAG, "CRAM stage 2 completed, security layer is now fully connected!");
            // State becomes CONNECTED before the pause, so sendMessage accepts messages from this
            // point on.
            state = State.CONNECTED;
            try {
                // Short pause before reporting the connection as ready.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                SdkLog.warn(TAG, "Interrupted while sleeping.");
            }

            callback.onStateChanged(ConnectionState.CONNECTED, ConnectionError.NO_ERROR);
        } else {
            // A regular data message was acknowledged.
            callback.onMessageAcked(lastMessageId);
        }
    }

    /**
     * Routes each frame by state: encrypted session traffic while CONNECTED or in BLOB_TRANSFER,
     * plain CRAM messages otherwise.
     */
    @Override
    public void onDataReceived(byte[] data) {
        SdkLog.verbose(TAG, String.format(Locale.US, "Received %d bytes of data", data.length));
        
        // Outside CONNECTED and BLOB_TRANSFER, incoming data is a CRAM message.
        if (state == State.CONNECTED || state == State.BLOB_TRANSFER) {
            Message msg;

            try {
                // A SecurityException from decryption reports SECURITY_ERROR and closes the
                // transport.
                msg = cramSession.decrypt(data);
                SdkLog.verbose(TAG, "Got SORC message with id: " + msg.getMessageId());

                if (msg instanceof BlobRequest) {
                    this.handleBlobRequest((BlobRequest)msg);
                } else if (msg instanceof DisconnectMessage) {
                    SdkLog.info(TAG, "Remote SORC requested disconnect.");
                    this.disconnect();
                } else {
                    callback.onMessageReceived(msg);
                }

            } catch (SecurityException e) {
                SdkLog.warn(TAG, "Security exception triggered, closing connection ...");
                callback.onStateChanged(ConnectionState.ERROR, ConnectionError.SECURITY_ERROR);
                this.disconnect();
            }
        } else {
            // Handshake frames arrive unencrypted and are parsed directly.
            Message msg = MessageParser.parse(data);
            SdkLog.debug(TAG, "Got CRAM message with id: " + msg.getMessageId());
            this.handleCramMessage(msg);
        }
    }

    /** Disconnects from the SORC */
    public void disconnect() {
        // Does nothing when already DISCONNECTED. The state returns to DISCONNECTED only through
        // onError or a later transport state change.
        if(state != State.DISCONNECTED) {
            SdkLog.debug(TAG, "closing connection");
            this.state = State.DISCONNECTING;
            this.transport.close();
        }
    }

    /**
     * Delegates to the transport's maximum message size.
     */
    public int getMtu() {
        return this.transport.getMaxMessageSize();
    }

    /** Connects to the SORC device. Callbacks will be transmitted through the Callback object. */
    public void connect() {
        // Ignored unless DISCONNECTED, so repeated calls during a connection or handshake have no
        // effect.
        if (this.state != State.DISCONNECTED) {
            return;
        }

        state = State.CONNECTING;
        this.transport.open();
    }

    /** Submits a message for transmission. If this succeeds the message ACK event will be sent in the callback. */
    public void sendMessage(Message message) {
        SdkLog.verbose(TAG, String.format(Locale.US, "Sending message ID = %d", message.getMessageId()));
        // Messages sent before CONNECTED, or that are not DataMessage instances, are dropped
        // silently, and no ack callback follows for them.
        if (state != State.CONNECTED)
            return;

        if (!(message instanceof DataMessage))
            return;

        DataMessage msg = (DataMessage)message;
        // Recorded before encrypting and sending, because onTransferComplete reports only this
        // latest id.
        lastMessageId = message.getMessageId();
        byte[] encrypted = cramSession.encrypt(msg);
        SdkLog.verbose(TAG, "Message size post encrypt = " + encrypted.length);

        this.transport.sendData(encrypted);
    }
}
