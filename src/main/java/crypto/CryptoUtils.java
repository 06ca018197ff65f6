package crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class CryptoUtils {

    // iv is null for ECB; a cipher that fails gives null
    public static byte[] decrypt(String transformation, byte[] data,
                                 SecretKeySpec key, IvParameterSpec iv) {

        return run(Cipher.DECRYPT_MODE, transformation, data, key, iv);
    }

    public static byte[] encrypt(byte[] data, SecretKeySpec key, IvParameterSpec iv) {

        return run(Cipher.ENCRYPT_MODE, "AES/CBC/PKCS5Padding", data, key, iv);
    }

    private static byte[] run(int mode, String transformation, byte[] data,
                              SecretKeySpec key, IvParameterSpec iv) {

        try {
            Cipher cipher = Cipher.getInstance(transformation);

            if (iv == null) {
                cipher.init(mode, key);
            } else {
                cipher.init(mode, key, iv);
            }

            return cipher.doFinal(data);

        } catch (GeneralSecurityException e) {

            return null;
        }
    }
}
