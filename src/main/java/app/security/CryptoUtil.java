/*
 * Encrypts and decrypts strings with AES in CBC mode. Every call reads a 16-byte key and IV from
 * Key.dat and IV.dat in the app's files directory. createKeyFile writes such a random 16-byte file
 * once and leaves an existing one untouched, so it must have run for both names before encrypt or
 * decrypt, which otherwise fail when reading the file. Ciphertext travels as unwrapped Base64.
 */
package app.security;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with the key and IV kept in the app's private files (Key.dat, IV.dat).
 */
public class CryptoUtil {

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    // 첫 실행이면 새 난수로 키 파일을 만든다
    public static void createKeyFile(Context context, String name) {
        File file = new File(context.getFilesDir(), name);
        if (file.exists()) {
            return;
        }
        // Sixteen random bytes serve as an AES-128 key, and also as a CBC IV, whose length must
        // equal the 16-byte block.
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String encrypt(Context context, String text) throws Exception {
        // PKCS5 padding rounds up to whole 16-byte blocks: "abc" (3 bytes) becomes one 16-byte
        // block, which Base64 turns into 24 characters.
        byte[] encrypted = cipher(context, Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public static String decrypt(Context context, String text) throws Exception {
        // Throws if the text is not valid Base64 or the padding does not check out, for example
        // when the key file changed after encryption.
        byte[] decrypted = cipher(context, Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP));
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(Context context, int mode) throws Exception {
        File dir = context.getFilesDir();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Files.readAllBytes(new File(dir, "Key.dat").toPath()), "AES"),
                new IvParameterSpec(Files.readAllBytes(new File(dir, "IV.dat").toPath())));
        return cipher;
    }
}
