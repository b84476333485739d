/*
 * Encrypts and decrypts strings in two layers: AES-CBC with a fixed key and IV wraps the bytes,
 * then RsaHelper.rsaCrypt wraps the AES output, and the result travels as Base64. decrypt undoes
 * encrypt in reverse order: Base64-decode, RSA with the private key constant, then AES decrypt.
 * Separate helpers mask phone numbers, ID or card numbers, emails and names by regex replacement.
 * All state is compile-time constants, so calls share nothing.
 */
package app.crypto

import android.util.Base64
import android.util.Log
import app.crypto2.RsaHelper
import java.util.regex.Pattern
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 加密或解密工具类
 */
object EncryptionUtils {

    const val MODE_ENCRYPT = 0
    const val MODE_DECRYPT = 1
    const val ALGORITHM_RSA = "RSA"
    const val ALGORITHM_AES = "AES"
    const val TRANSFORMATION_AES = "AES/CBC/PKCS7Padding"
    const val AES_IV = "@McQfTjWnZr4u7x!"
    const val LOG_TAG = "EncryptionUtils"
    const val RSA_PUBLIC_KEY =
        "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDPyX36Pg7rd5Sy2iKfD+Hf9c2RMDNSX/4oB21MVJ1Mn/yeFmveSM1O0cLcxUBd2znTcXXo6Fh51ITY0FiZomXlQd7B6bATsj0TMIGZ1UTBAMFuqcoV/kgaZfPoJrBxCrU6dcIKCNwMd6XNXQXiya+jfGPjqhdiSxuCn843bYe7PQIDAQAB"
    const val AES_KEY = "YOUR_AES_KEY"
    const val RSA_PRIVATE_KEY = "YOUR_RSA_PRIVATE_KEY"

    /**
     * 解密
     */
    fun decrypt(parameter: String): String {
        // Empty input returns an empty string without touching either cipher.
        if (parameter.isEmpty()) {
            return ""
        }
        val cryptText = RsaHelper.rsaCrypt(
            Base64.decode(parameter, 0),
            RsaHelper.toPrivateKey(RSA_PRIVATE_KEY)
        )
        Log.e(LOG_TAG, "RSA解密：${cryptText?.size} bytes")
        // If the RSA step yields null, this !! throws NullPointerException; aesCrypt returns null
        // on any failure, so the !! on the next line throws too.
        val aesCrypt = aesCrypt(cryptText!!, MODE_DECRYPT)
        Log.e(LOG_TAG, "AES解密：${aesCrypt!!.size} bytes")
        // Kotlin's String(ByteArray) decodes as UTF-8, matching toByteArray() in encrypt.
        return String(aesCrypt)
    }

    /**
     * 加密
     */
    fun encrypt(parameter: String): String {
        if (parameter.isEmpty()) {
            return ""
        }
        val aesCrypt = aesCrypt(parameter.toByteArray(), MODE_ENCRYPT)
        Log.e(LOG_TAG, "AES加密：${Base64.encodeToString(aesCrypt,0)}")
        val rsaSign = RsaHelper.rsaCrypt(
            aesCrypt,
            RsaHelper.toPublicKey(RSA_PUBLIC_KEY)
        )
        Log.e(LOG_TAG, "RSA加密：${Base64.encodeToString(rsaSign, 0)}")
        // Flag 0 is Base64.DEFAULT, which inserts line breaks; decode with flag 0 accepts them.
        return Base64.encodeToString(rsaSign, 0)
    }

    /**
     * 对银行卡，身份证号，手机号做脱敏处理
     */
    fun maskPhoneOrIdCard(str: String?): String? {
        // Only a full match is replaced, e.g. 13812345678 becomes 138****5678; an 11-char string
        // with non-digits is returned unchanged.
        if (str?.length == 11) {
            val regex = "(\\d{3})\\d{4}(\\d{4})"
            val replacement = "$1****$2"
            return str.replace(regex.toRegex(), replacement)
        } else if (str?.length == 18) {
            // Keeps 4 leading digits and the last 2 word characters, so a trailing letter such as
            // X survives.
            val regex = "(\\d{4})\\d{12}(\\w{2})"
            val replacement = "$1************$2"
            return str.replace(regex.toRegex(), replacement)
        } else if (str?.length == 15) {
            val idCardFifteen = "(\\d{4})\\d{9}(\\w{2})"
            val replacement = "$1*********$2"
            return str.replace(idCardFifteen.toRegex(), replacement)
        }
        // Null and every other length pass through unchanged.
        return str
    }

    /**
     * 对邮箱做数据脱敏
     */
    fun maskEmail(str: String?): String? {
        if (str != null) {
            val regex = "(\\w?)(\\w+)(\\w)(@\\w+\\.[a-z]+(\\.[a-z]+)?)"
            val replacement = "$1****$3$4"
            return str.replace(regex.toRegex(), replacement)
        }
        return str
    }

    /**
     * 对姓名做数据脱敏
     */
    fun maskName(name: String): String? {
        // 判断是否是中文姓名
        val pattern = Pattern.compile("[\\u4E00-\\u9FA5]{2,30}(?:·[\\u4E00-\\u9FA5]{2,5})*")
        // matches() needs the whole name to fit: 2–30 CJK characters, optionally followed by
        // ·-separated segments of 2–5.
        val matcher = pattern.matcher(name)
        val result = StringBuilder()
        if (matcher.matches()) { //若是中文姓名
            //对应少数民族姓名处理
            if (name.contains("·")) {
                // Every segment but the last is fully starred, e.g. 甲乙丙·丁戊 becomes ***·丁戊.
                val arr = name.split("·".toRegex()).toTypedArray()
                for (i in 0 until arr.size - 1) {
                    result.append(arr[i].replace("[\\u4e00-\\u9fa5]".toRegex(), "*"))
                    result.append("·")
                }
                result.append(arr[arr.size - 1])
            } else {
                //按空正则拆分后第一个元素是空串，所以姓在下标1，从2开始替换
                val arr = name.split("".toRegex()).toTypedArray()
                // E.g. 甲乙丙 becomes 甲**.
                result.append(arr[1])
                for (i in 2 until arr.size) {
                    result.append(arr[i].replace("[\\u4e00-\\u9fa5]".toRegex(), "*"))
                }
            }
            return result.toString()
        }
        //若是以名字为首的英文姓名称
        if (name.contains(" ")) {
            val arr = name.split(" ".toRegex()).toTypedArray()
            for (i in 0 until arr.size - 1) {
                // A letters-only part collapses to a single *, so Ann Lee becomes * Lee; parts
                // with other characters stay as they are.
                result.append(arr[i].replace("^[A-Za-z]+$".toRegex(), "*"))
                result.append(" ")
            }
            result.append(arr[arr.size - 1])
            return result.toString()
        }
        //至于其他情况，不做处理
        return name
    }

    fun aesCrypt(content: ByteArray, mode: Int): ByteArray? {
        try {
            // AES needs a 16, 24 or 32-byte key; any other length makes init throw, and the method
            // returns null.
            val keySpec = SecretKeySpec(AES_KEY.toByteArray(), ALGORITHM_AES)
            // "算法/模式/补码方式"
            val aesCipher = Cipher.getInstance(TRANSFORMATION_AES)
            val iv = IvParameterSpec(AES_IV.toByteArray())
            // A mode other than 0 or 1 leaves the cipher uninitialised, so doFinal throws and null
            // is returned.
            if (mode == MODE_ENCRYPT) {
                aesCipher.init(Cipher.ENCRYPT_MODE, keySpec, iv)
            } else if (MODE_DECRYPT == mode) {
                aesCipher.init(Cipher.DECRYPT_MODE, keySpec, iv)
            }
            return aesCipher.doFinal(content)
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
        return null
    }
}
