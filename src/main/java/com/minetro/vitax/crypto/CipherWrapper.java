package com.minetro.vitax.crypto;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;

/**
 * Runs one whole message, given as several arrays, through a cipher and collects its output.
 */
public class CipherWrapper {

    private final CipherEngine cipher;

    public CipherWrapper(CipherEngine cipher) {
        this.cipher = cipher;
    }

    public byte[] run(byte[][] message) throws GeneralSecurityException {
        return run(message, 0, 0, null);
    }

    /**
     * Outputs the prefix (when not null), then the cipher's output for the arrays from
     * message[messageOffset] on, the first of them read from firstArrayOffset.
     */
    public byte[] run(byte[][] message, int messageOffset, int firstArrayOffset, byte[] prefix) throws GeneralSecurityException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        if (prefix != null) {
            output.writeBytes(prefix);
        }
        for (int i = messageOffset; i < message.length; i++) {
            int offset = (i == messageOffset) ? firstArrayOffset : 0;
            byte[] part = cipher.update(message[i], offset, message[i].length - offset);
            // A null from update means nothing is output yet.
            if (part != null) {
                output.writeBytes(part);
            }
        }
        output.writeBytes(cipher.doFinal(new byte[0], 0, 0));
        return output.toByteArray();
    }
}
