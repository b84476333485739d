/*
 * Encrypts and decrypts byte arrays, strings and files with AES in CBC mode, taking the key and IV
 * as hex strings that hexToBytes turns into raw bytes. The text and byte helpers all go through
 * processBytes, which transforms everything in memory, while the file helpers stream through
 * processFile. decryptChainedFile first reverses an XOR chain over 8-byte blocks, then decrypts
 * without padding. Failures are printed and reported as null or false; processFile and
 * decryptChainedFile still let a malformed hex string escape as an exception.
 */
package app.crypto2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {

    public static final int MODE_ENCRYPT = 0;
    public static final int MODE_DECRYPT = 1;

    /**
     * Hex key and IV used by decryptFileWithDefaults.
     */
    public static final String DEFAULT_KEY = "";
    public static final String DEFAULT_IV = "";

    public static boolean decryptFile(File file, String key, String iv, String outFileName) {
        return processFile(MODE_DECRYPT, file, key, iv, outFileName);
    }

    public static boolean encryptFile(File file, String key, String iv, String outFileName) {
        return processFile(MODE_ENCRYPT, file, key, iv, outFileName);
    }

    /**
     * Uses the platform default charset, as decryptToString does, so text round-trips only under
     * the same default. Null text yields null.
     */
    public static byte[] encryptText(String text, String key, String iv) {
        if (text != null) {
            return encryptBytes(text.getBytes(), key, iv);
        }
        return null;
    }

    public static String decryptToString(byte[] bytes, String key, String iv) {
        byte[] result = decryptBytes(bytes, key, iv);
        if (result != null) {
            return new String(result);
        }
        return null;
    }

    public static byte[] encryptBytes(byte[] bytes, String key, String iv) {
        return processBytes(MODE_ENCRYPT, bytes, key, iv);
    }

    public static byte[] decryptBytes(byte[] bytes, String key, String iv) {
        return processBytes(MODE_DECRYPT, bytes, key, iv);
    }

    /**
     * Returns true only after the whole input has been read and written. Being static
     * synchronized, calls share one class-wide lock and run one at a time. The key must decode to
     * 16, 24 or 32 bytes and the iv to 16 bytes, so 32, 48 or 64 and 32 hex characters.
     */
    public static synchronized boolean processFile(int mode, File file, String key, String iv, String outFileName) {

        boolean succeed = false;
        BufferedInputStream bufferedInputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {

            byte[] keys = hexToBytes(key);
            SecretKeySpec secretkey = new SecretKeySpec(keys, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            IvParameterSpec iv_spec = new IvParameterSpec(hexToBytes(iv));

            if (MODE_ENCRYPT == mode) {
                cipher.init(Cipher.ENCRYPT_MODE, secretkey, iv_spec);
            } else if (MODE_DECRYPT == mode) {
                cipher.init(Cipher.DECRYPT_MODE, secretkey, iv_spec);
            }

            // The output is opened, creating or truncating it, before the input, so a missing
            // input still leaves an empty output file.
            File outFile = new File(outFileName);
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(outFile));

            // 1024 * 512 + 16 = 524304 bytes per read; CipherInputStream hands back
            // already-transformed bytes.
            byte[] buffer = new byte[1024 * 512 + 16];
            bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
            CipherInputStream cipherInputStream = new CipherInputStream(bufferedInputStream, cipher);

            int bytesRead;
            while (true) {
                bytesRead = cipherInputStream.read(buffer);
                if (bytesRead == -1) {
                    break;
                }
                // Flushing each chunk keeps output written before a later failure on disk.
                bufferedOutputStream.write(buffer, 0, bytesRead);
                bufferedOutputStream.flush();
            }

            succeed = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } finally {
            // Each stream has its own try, so a failed close does not skip the other.
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }

            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }

        }
        return succeed;
    }

    /**
     * Runs one doFinal over the whole array. Any Throwable, including bad hex, a wrong key or IV
     * length or bad padding on decrypt, is printed and gives null.
     */
    public static byte[] processBytes(int mode, byte[] bytes, String key, String iv) {
        byte[] result = null;

        try {
            byte[] keys = hexToBytes(key);
            byte[] ivs = hexToBytes(iv);

            SecretKeySpec secretkey = new SecretKeySpec(keys, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            IvParameterSpec iv_spec = new IvParameterSpec(ivs);

            if (MODE_ENCRYPT == mode) {
                cipher.init(Cipher.ENCRYPT_MODE, secretkey, iv_spec);
            } else if (MODE_DECRYPT == mode) {
                cipher.init(Cipher.DECRYPT_MODE, secretkey, iv_spec);
            }

            result = cipher.doFinal(bytes);

        } catch (Throwable t) {
            t.printStackTrace();
        }

        return result;
    }

    /**
     * Maps '0'-'9' to 0-9 and 'A'-'F' or 'a'-'f' to 10-15; 'c' (0x63) gives 0x63 - 0x61 + 10 = 12.
     * Any other character throws.
     */
    public static int hexCharToInt(char c) {
        if (c >= 0x30 && c <= 0x39) {
            return c - 0x30;
        }
        if (c >= 0x41 && c <= 0x46) {
            return c - 0x41 + 10;
        }
        if ((c >= 0x61 && c <= 0x66)) {
            return c - 0x61 + 10;
        }
        throw new RuntimeException("invalid hex char '" + c + "'");
    }

    /**
     * Two characters per byte, high nibble first: "1f" gives (1 << 4) | 15 = 31, "ff" gives 255,
     * stored as -1. Null returns null; with an odd length the last charAt(i + 1) runs past the
     * end.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return null;
        }

        int nbBytes = hex.length() / 2;
        byte[] bytes = new byte[nbBytes];
        for (int i = 0; i < hex.length(); ) {
            bytes[i / 2] = (byte) ((hexCharToInt(hex.charAt(i)) << 4)
                    | hexCharToInt(hex.charAt(i + 1)));
            i += 2;
        }

        return bytes;
    }

    public static boolean decryptFileWithDefaults(File file, String outFileName) {
        return decryptChainedFile(file, outFileName, DEFAULT_KEY, DEFAULT_IV);
    }

    /**
     * Reads the file into one array, sized by casting file.length() to int and filled by a single
     * read call, unwinds the XOR chain, then decrypts and writes the bytes as they come out, with
     * nothing stripped.
     */
    public static boolean decryptChainedFile(File file, String outFileName, String key, String iv) {
        boolean succeed = false;
        BufferedInputStream bufferedInputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
            byte[] bytes = new byte[(int) file.length()];

            bufferedInputStream.read(bytes);

            int byteLen = (int) file.length();

            // Undo the XOR chaining of consecutive 8-byte blocks, from the end backwards
            for (int i = (byteLen / 8 - 1); i > 0; i--) {
                // For a 24-byte file, i = 2 makes block 1 b1 ^ b2, then i = 1 makes block 0 b0 ^
                // b1 ^ b2, so each block ends XORed with all later ones and the last is unchanged.
                // Bytes past the last full 8-byte block are not touched.
                for (int j = 0; j < 8; j++) {
                    bytes[(i - 1) * 8 + j] = (byte) (bytes[(i - 1) * 8 + j] ^ bytes[i * 8 + j]);
                }
            }

            byte[] keys = hexToBytes(key);
            SecretKeySpec secretkey = new SecretKeySpec(keys, "AES");

            // NoPadding needs a length that is a multiple of 16; otherwise doFinal throws
            // IllegalBlockSizeException, caught here, and the method returns false.
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            IvParameterSpec iv_spec = new IvParameterSpec(hexToBytes(iv));

            cipher.init(Cipher.DECRYPT_MODE, secretkey, iv_spec);
            byte[] out = cipher.doFinal(bytes);
            File outFile = new File(outFileName);
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(outFile));
            bufferedOutputStream.write(out);
            bufferedOutputStream.flush();
            succeed = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } finally {
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }

            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }

        }
        return succeed;
    }
}
