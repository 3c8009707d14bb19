// Stand-in for the secure-storage library's cipher modes used by ApkInspector; not the library's code.
package cipher;

import android.content.Context;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import storage.KeyInfo;

public enum CipherMode {
    AES_GCM_NoPadding((context, keyInfo) -> {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey key = generator.generateKey();
        return ctx -> {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher;
        };
    });

    public final Factory factory;

    CipherMode(Factory factory) {
        this.factory = factory;
    }

    public interface Factory {
        CipherSource create(Context context, KeyInfo keyInfo) throws Exception;
    }

    public interface CipherSource {
        Cipher createCipher(Context context) throws Exception;
    }
}
