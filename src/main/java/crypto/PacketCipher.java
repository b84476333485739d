package crypto;

import java.nio.charset.StandardCharsets;

/**
 * RC4 keyed by the handshake key (or, for the handshake reply, by the client's nonce). Each call
 * starts a fresh key stream, so encrypt and decrypt are the same transform and a packet decrypts
 * on its own whatever came before it.
 */
public class PacketCipher {
    private final byte[] key;

    public PacketCipher(String key) {
        this.key = key.getBytes(StandardCharsets.UTF_8);
        // An empty key would make key[i % key.length] divide by zero in the key schedule.
        if (this.key.length == 0) {
            throw new IllegalArgumentException("empty rc4 key");
        }
    }

    public byte[] encrypt(byte[] data) {
        return rc4(data);
    }

    public byte[] decrypt(byte[] data) {
        return rc4(data);
    }

    private byte[] rc4(byte[] data) {
        // The state is rebuilt from the key on every call, which is what restarts the stream for
        // each packet.
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (key[i % key.length] & 0xFF)) & 0xFF;
            int t = s[i]; s[i] = s[j]; s[j] = t;
        }
        // Output is as long as the input; an empty array gives an empty array.
        byte[] out = new byte[data.length];
        for (int n = 0, i = 0, j = 0; n < data.length; n++) {
            i = (i + 1) & 0xFF;
            j = (j + s[i]) & 0xFF;
            int t = s[i]; s[i] = s[j]; s[j] = t;
            out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xFF]);
        }
        return out;
    }
}
