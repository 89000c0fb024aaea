/*
 * Encrypts outgoing data messages and decrypts incoming ones with AES-CBC, keyed by the bytes
 * given to init(), which must run first. Both directions go through run().
 */
package session;

import ble2.MessageParser;
import message.DataMessage;
import message.Message;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128-CBC with PKCS#5 padding; the 16 handshake bytes serve as key and IV.
 */
public class CramSessionImpl implements CramSession {
    private SecretKeySpec key;
    private IvParameterSpec iv;

    @Override
    public void init(byte[] iv) {
        this.key = new SecretKeySpec(iv, "AES");
        this.iv = new IvParameterSpec(iv);
    }

    @Override
    public byte[] encrypt(DataMessage message) {
        return run(Cipher.ENCRYPT_MODE, message.encode());
    }

    @Override
    public Message decrypt(byte[] data) {
        byte[] plain = run(Cipher.DECRYPT_MODE, data);
        // A message holding only padding, for example one 16-byte block that decrypts to nothing,
        // is rejected here instead of being passed to the parser.
        if (plain.length == 0)
            throw new SecurityException("Empty message");
        return MessageParser.parse(plain);
    }

    private byte[] run(int mode, byte[] data) {
        try {
            // A fresh Cipher on each call means every message restarts CBC from the same IV.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, key, iv);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException | RuntimeException e) {
            // Padding, length and key failures all reach the caller as SecurityException, which is
            // what the interface declares.
            throw new SecurityException(e);
        }
    }
}
