/*
 * Decrypts a quarantined file into a target file, with the AES key given as the function argument.
 * The source must start with a 12-byte IV, followed by AES-GCM ciphertext that carries a 128-bit
 * tag. The body passes through the cipher in 8 KB chunks, and doFinal checks the tag. On failure,
 * each stream is handed to closeFinally before the error propagates, and rethrow passes every
 * exception on unchanged as an unchecked throw.
 */
package app.quarantine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import core.KotlinUnit;
import functions.UnaryFunction;
import util.AppUtils;

/**
 * The file in source is read as the quarantined input, and the plaintext is written to the file
 * in target.
 */
public final class FileDecryptor implements UnaryFunction {
    public final File source;
    public final File target;

    public FileDecryptor(
        File source,
        File target
    ) {
        this.source = source;

        this.target = target;
    }

    // Reads the 12-byte IV header, then decrypts the rest of the quarantined file with AES-GCM.
    @Override
    public final Object invoke(Object keyObject) {
        try {
            File output = this.target;
            Key key = (Key) keyObject;

            FileInputStream fileInputStream = new FileInputStream(this.source);
            try {
                int lengthOfIV = 12;
                byte[] iv = new byte[lengthOfIV];
                // A file shorter than 12 bytes fails here before any cipher work; an empty file
                // returns -1, which also compares below 12.
                if (fileInputStream.read(iv) < lengthOfIV) {
                    throw new IOException(
                        "File karantina corrupt atau tidak valid (header IV tidak lengkap)");
                }
                // The GCM tag length must match the one used when the file was encrypted, or
                // doFinal rejects the data.
                int tagLengthBits = 128;
                GCMParameterSpec gCMParameterSpec = new GCMParameterSpec(tagLengthBits, iv);

                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, key, gCMParameterSpec);
                FileOutputStream fileOutputStream = new FileOutputStream(output);
                try {
                    byte[] bArr = new byte[8192];

                    while (true) {
                        int read2 = fileInputStream.read(bArr);
                        if (read2 == -1)
                            break;
                        byte[] update = cipher.update(bArr, 0, read2);
                        // update may return null or an empty array while the cipher holds data
                        // back, so only nonempty chunks are written.
                        if (update != null && update.length != 0) {
                            fileOutputStream.write(update);
                        }
                    }
                    // doFinal releases any remaining plaintext and verifies the tag; a wrong key
                    // or altered ciphertext makes it throw AEADBadTagException.
                    byte[] doFinal = cipher.doFinal();
                    if (doFinal != null && doFinal.length != 0) {
                        fileOutputStream.write(doFinal);
                    }
                } catch (Throwable th2) {
                    AppUtils.closeFinally(fileOutputStream, th2);
                    throw th2;
                }
                fileOutputStream.close();
            } catch (Throwable th) {
                AppUtils.closeFinally(fileInputStream, th);
                throw th;
            }
            fileInputStream.close();
            // The function's effect is the written file, so it returns the Unit singleton.
            return KotlinUnit.INSTANCE;
        } catch (
            Throwable f2) {
            throw rethrow(f2);
        }
    }

    /**
     * Casting to the generic type parameter lets checked exceptions such as IOException leave
     * invoke, whose signature declares none; the RuntimeException return type only lets the caller
     * write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable f2) throws T {
        //noinspection unchecked
        throw (T) f2;
    }
}
