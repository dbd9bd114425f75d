/*
 * Encrypts a string into a Base64 blob and decrypts it back, using two AES layers tied to the
 * strDevNo argument. encode calls encodeFix, which encrypts the zero-padded text under a fresh
 * random 16-character key. It then splices that key into the ciphertext at an offset taken from
 * the ciphertext's first byte, and encrypts the whole result under key1, derived from strDevNo and
 * the three private constants. decode reverses these steps: it removes the outer layer, cuts the
 * 16 key bytes out at the same offset, decrypts the rest and drops trailing zero bytes counted by
 * zeroCount. Both sides must use the same strDevNo and the same key1 derivation, or decode cannot
 * recover the inner key.
 */
package ai.spirits.bamboo.android.utils

import android.util.Base64
import com.cyralor.core.widget.Md5Utils
import java.nio.charset.Charset
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.SecretKeySpec

/**
 * Aes解密工具类
 */

object BambooAesUtils {

    private const val TAG = "AesUtils"

    /**
     * Every cipher built here uses this transform, so each input to doFinal must already be a
     * multiple of 16 bytes long; encodeFix zero-pads the text for that.
     */
    private const val algorithmStr = "AES/ECB/NoPadding"

    private val keyGen = KeyGenerator.getInstance("AES")

    /**
     * These three constants are joined with underscores and put in front of strDevNo before
     * hashing, so encode and decode must see the same values.
     */
    private const val middleKey2 = "*spirits"

    private const val lastDevNo = "ai"

    private const val keyType = "aes*"

    private val cipher = Cipher.getInstance(algorithmStr)

    init {
        keyGen.init(128) //要生成多少位，只需要修改这里即可128, 192或256
    }

    /**
     * 字符串解码
     */
    fun decode(decodeString: String, strDevNo: String): String {
        //将字符串先Base64解码为byte数组
        var bytes = Base64.decode(decodeString, Base64.DEFAULT)

        // Built exactly as in encodeFix; a change here must be mirrored there.
        val middleKey = java.lang.StringBuilder()
            .append(middleKey2)
            .append("_")
            .append(lastDevNo)
            .append("_")
            .append(keyType)
            .toString()

        var key1 = Md5Utils.md5(middleKey + strDevNo)

        // The offset is the first character's byte value mod 16 (0..15), so key1 becomes a
        // 16-character window, e.g. a first byte of 57 gives offset 9 and keeps characters 9..24;
        // the md5 result must be at least offset + 16 characters long.
        key1 = key1.substring(
            (key1.toByteArray()[0].toUByte()).toInt() % 16,
            (key1.toByteArray()[0].toUByte()).toInt() % 16 + 16
        )

        var cipher1 = Cipher.getInstance(algorithmStr)
        cipher1.init(Cipher.DECRYPT_MODE, SecretKeySpec(key1.toByteArray(), "AES"))

        // With NoPadding, bytes.size must be a multiple of 16, and the output is the same size as
        // the input.
        var decode = cipher1.doFinal(bytes)

        // decode[0] is the first inner-ciphertext byte, because encodeFix never writes the key at
        // position 0, so this recomputes encodeFix's offset in 1..16; e.g. decode[0] = 37 gives 37
        // % 16 + 1 = 6, with the key at bytes 6..21.
        var index =
            ((decode[0].toUByte()).toInt() % 16) + 1

        var key2 = decode.copyOfRange(index, index + 16)

        // Sized 16 bytes shorter than the blob, then overwritten by the two copies below with
        // decode minus the key bytes; e.g. 48 bytes and index 6 keep bytes 0..5 and 22..47, 32 in
        // all.
        var byteMiddle = bytes.copyOfRange(
            0,
            bytes.size - 16
        )

        System.arraycopy(decode, 0, byteMiddle, 0, index)
        System.arraycopy(decode, index + 16, byteMiddle, index, decode.size - index - 16)

        cipher1.init(Cipher.DECRYPT_MODE, SecretKeySpec(key2, "AES"))
        var decode2 = cipher1.doFinal(byteMiddle)
        // Removes the zero padding encodeFix added; Kotlin's String(ByteArray) decodes as UTF-8,
        // matching the encoding side.
        var byteString = decode2.copyOfRange(0, decode2.size - zeroCount(decode2))

        return byteString.let { String(it) }
    }

    /**
     * Scans back from the end to the last non-zero byte and returns how many zeros follow it, or
     * buf.size when buf is empty or all zeros; e.g. [65, 0, 0] stops at index 0 and returns 3 - 0
     * - 1 = 2.
     */
    fun zeroCount(buf: ByteArray): Int {
        var i = buf.size - 1
        if (i >= 0) {
            while (true) {
                val i2 = i - 1
                if (buf[i] != 0.toByte()) {
                    return buf.size - i - 1
                }
                if (i2 < 0) {
                    break
                }
                i = i2
            }
        }
        return buf.size
    }
    /**
     * 字符串编码
     */
    fun encode(string: String, strDevNo: String): String {
        var bytes = encodeFix(string, strDevNo)
        // Each encodeFix call draws a new random key and so gives different bytes; this repeats
        // until the last output byte is non-zero.
        while (bytes.last() == 0.toByte()) {
            bytes = encodeFix(string, strDevNo)
        }
        // Base64.DEFAULT inserts line breaks, which are stripped so the result is one line.
        return Base64.encodeToString(bytes, Base64.DEFAULT).replace("\n", "")
    }

    /**
     * 字符串加密
     */
    private fun encodeFix(string: String, strDevNo: String): ByteArray{
        // Its 16 ASCII characters encode to 16 UTF-8 bytes, giving an AES-128 key.
        val randomString = getRandomString()
        val secretKey = SecretKeySpec(randomString.toByteArray(Charset.forName("utf-8")), "AES")

        val cipher = Cipher.getInstance(algorithmStr)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)

        var bytes1 = string.toByteArray(Charset.forName("utf-8"))
        // Pads with zero bytes up to the next multiple of 16, e.g. 5 bytes get 11 zeros; a length
        // already a multiple of 16 is left as is.
        val remainder = bytes1.size%16
        if (remainder!=0) {
            bytes1 = bytes1.copyOf(bytes1.size + (16 - remainder))
        }
        val miString = cipher.doFinal(bytes1)

        var middleByte = miString.copyOf()

        middleByte = middleByte.copyOf(middleByte.size + 16)

        // Offset 1..16, the same rule decode reads back; e.g. a 16-byte ciphertext starting with
        // 243 gives index 4: bytes 0..3 ciphertext, 4..19 key, 20..31 the remaining 12 ciphertext
        // bytes.
        var index = miString[0].toUByte().toInt() % 16 + 1

        System.arraycopy(randomString.toByteArray(Charset.forName("utf-8")), 0, middleByte, index , 16)
        System.arraycopy(miString, index, middleByte, index + 16, miString.size - index)

        val middleKey = java.lang.StringBuilder()
            .append(middleKey2)
            .append("_")
            .append(lastDevNo)
            .append("_")
            .append(keyType)
            .toString()

        var key1 = Md5Utils.md5(middleKey + strDevNo)

        key1 = key1.substring(
            (key1.toByteArray()[0].toUByte()).toInt() % 16,
            (key1.toByteArray()[0].toUByte()).toInt() % 16 + 16
        )

        // The same Cipher object is re-initialised for the outer layer; middleByte is still a
        // multiple of 16.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key1.toByteArray(), "AES"))
        return cipher.doFinal(middleByte)
    }


    /**
     * Picks 16 characters from the 62-character alphabet with SecureRandom; nextInt(62) matches
     * the alphabet length, so every index is valid.
     */
    fun getRandomString(): String {
        var stringBuffer = StringBuffer()
        var addStr = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        var random = SecureRandom()

        //长度为【16】的随机数
        for (i in 0 until 16){
            stringBuffer.append(addStr[random.nextInt(62)])
        }
        return stringBuffer.toString()
    }
}
