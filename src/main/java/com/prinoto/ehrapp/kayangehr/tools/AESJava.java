/*
 * Encrypts and decrypts strings with AES in CBC mode, turning any failure into a return value (""
 * or null) instead of an exception.
 */
package com.prinoto.ehrapp.kayangehr.tools;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding，密钥和偏移量取UTF-8字节，密文为不换行的Base64
 */
public class AESJava {

    private static Cipher getCipher(int mode, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key must be 16, 24 or 32 UTF-8 bytes and the IV 16, or init throws and the callers
        // return their failure value.
        cipher.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), "AES"), new IvParameterSpec(iv.getBytes("UTF-8")));
        return cipher;
    }

    //加密，空文本返回""
    public static String Encrypt(String text, String key, String iv) {
        if (text == null || text.length() == 0) {
            return "";
        }
        try {
            // Padding rounds up to whole 16-byte blocks: 5 bytes of text give 16 bytes, which is
            // 24 Base64 characters; 16 bytes give 32 bytes, which is 44 characters.
            byte[] data = getCipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes("UTF-8"));
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    //解密，无法解密时返回null
    public static String Decrypt(String text, String key, String iv) {
        try {
            // DEFAULT decoding also accepts the unwrapped text that Encrypt produces.
            byte[] data = getCipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.decode(text, Base64.DEFAULT));
            return new String(data, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
