/*
 * Encrypts a byte range with a 16-byte key and returns the IV and ciphertext in one array, or null
 * when that cannot be done.
 */
package oicq.wlogin_sdk.tools;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128，CBC 模式，PKCS#5 填充（JDK 的 AES/CBC/PKCS5Padding）：输出为 16 字节随机 IV 加密文。
 */
public class cryptor {

    /**
     * @return 加密结果；密钥不是 16 字节或加密失败时为 null
     */
    public static byte[] encrypt(byte[] data, int off, int len, byte[] key) {
        if (key == null || key.length != 16) {
            return null;
        }
        try {
            byte[] iv = new byte[16];
            // A fresh random IV on each call makes equal inputs encrypt differently. The IV is
            // placed in front so it can be read back for decryption.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            // Padding always adds 1 to 16 bytes. So 0 input bytes give 16 bytes of ciphertext, 16
            // give 32, and the whole result is then 32 or 48 bytes.
            byte[] encrypted = cipher.doFinal(data, off, len);
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return out;
        } catch (Exception e) {
            // Failures are logged with an empty uin and reported to the caller only through the
            // null return.
            util.LOGI("encrypt exception " + e, "");
            return null;
        }
    }
}
