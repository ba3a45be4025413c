package cn.com.norronix.zjessc.tools;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * MD5 of the string's bytes as upper-case hex.
     */
    public static String encryptMD5ToString(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data.getBytes());
            char[] out = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                out[i * 2] = HEX[(digest[i] >> 4) & 0x0F];
                out[i * 2 + 1] = HEX[digest[i] & 0x0F];
            }
            return new String(out);
        } catch (GeneralSecurityException e) {
            LogUtils.e(e);
            return "";
        }
    }

    /**
     * AES encryption, Base64 encoded. AES keys are 16, 24 or 32 bytes long: the longest of them
     * that the given key holds is taken from its start.
     *
     * @return the Base64 bytes, or null when the cipher refuses
     */
    public static byte[] encryptAES2Base64(byte[] data, byte[] key, String transformation, byte[] iv) {
        try {
            int length = key.length >= 32 ? 32 : key.length >= 24 ? 24 : Math.min(key.length, 16);
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, length), "AES"), new IvParameterSpec(iv));
            return Base64.encode(cipher.doFinal(data), Base64.NO_WRAP);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            LogUtils.e(e);
            return null;
        }
    }
}
