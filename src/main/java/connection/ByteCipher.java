/*
 * Byte-array cipher contract with one encrypt and one decrypt method.
 */
package connection;

public interface ByteCipher {

    /** 加密 */
    public byte[] encrypt(byte[] data);

    /** 解密 */
    public byte[] decrypt(byte[] decrypted_data);
}
