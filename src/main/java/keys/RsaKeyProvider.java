package keys;

import com.wellara.luban.comm.conn.core.crypto.RsaKey;

/**
 * Holds the server's RSA public key for the handshake and encrypts with it.
 */
public interface RsaKeyProvider {

    /**
     * Implementations keep this key so that loadKey and encrypt can use it later.
     */
    void saveKey(RsaKey key);

    RsaKey loadKey();

    byte[] encrypt(byte[] data);
}
