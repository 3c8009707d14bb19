/*
 * Restores a quarantined file to a chosen path inside a coroutine body. Names ending in
 * .quarantine are decrypted through MainActivity, and other files are decoded byte by byte as a
 * stream. The vault file is then deleted, its metadata entry is removed when an id is given, and
 * the outcome is posted to the main handler. A failure at any step becomes an ErrorReply instead
 * of a result.
 */
package app.quarantine;

import com.nd1.edr_mobile.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import app.continuation.Continuation;
import app.coroutines.SuspendLambdaBase;
import app.scope.CoroutineScope;
import core.KotlinUnit;
import functions.BinaryFunction;
import reply.MethodResult;
import text.StringChecks;
import util.AppUtils;

public final class RestoreFileCoroutine extends SuspendLambdaBase implements BinaryFunction {
    public final String quarantinedPath;
    public final MethodResult callback;
    public final MainActivity activity;
    public final String recordId;
    public final String restorePath;

    public RestoreFileCoroutine(String quarantinedPath, String restorePath, MainActivity mainActivity, String recordId, MethodResult resultCallback, Continuation continuation) {
        super(continuation);
        this.quarantinedPath = quarantinedPath;
        this.restorePath = restorePath;
        this.activity = mainActivity;
        this.recordId = recordId;
        this.callback = resultCallback;
    }

    @Override
    public final Continuation create(Continuation continuation, Object value) {
        String id = this.recordId;
        MethodResult resultCallback = this.callback;
        // Each run gets a new instance with the same paths, activity, id and callback.
        return new RestoreFileCoroutine(this.quarantinedPath, this.restorePath, this.activity, id, resultCallback, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((RestoreFileCoroutine) create((Continuation) completion, (CoroutineScope) scope)).invokeSuspend(KotlinUnit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        KotlinUnit unit = KotlinUnit.INSTANCE;
        String source = this.quarantinedPath;
        String target = this.restorePath;
        MethodResult resultCallback = this.callback;
        AppUtils.throwOnFailure(result);
        try {
            File file = new File(source);
            File restoredFile = new File(target);
            if (!file.exists()) {
                // A missing vault file is answered with NOT_FOUND via code 0, and nothing is
                // written at the target.
                MainActivity.mainHandler.post(new QuarantineResultNotifier(resultCallback, 0));
            } else {
                if (StringChecks.endsWith(source, ".quarantine", true)) {
                    MainActivity.decryptFile(this.activity, file, restoredFile);
                } else {
                    // Files without the .quarantine suffix are XOR-encoded with 0x5a
                    FileInputStream fileInputStream = new FileInputStream(file);
                    try {
                        // FileOutputStream creates or truncates the target, and a missing parent
                        // directory throws, which ends in the ErrorReply below.
                        FileOutputStream fileOutputStream = new FileOutputStream(restoredFile);
                        try {
                            // Only the first read bytes of the 8 KiB buffer are transformed and
                            // written, so a short final read leaves no stale bytes in the output.
                            byte[] buffer = new byte[8192];
                            while (true) {
                                int read = fileInputStream.read(buffer);
                                if (read == -1) break;
                                for (int i = 0; i < read; i++) {
                                    buffer[i] = (byte) (buffer[i] ^ 0x5a);
                                }
                                fileOutputStream.write(buffer, 0, read);
                            }
                        } catch (Throwable t) {
                            // On an error the stream is closed with the original throwable passed
                            // along, then rethrown so the outer handler also closes the input
                            // stream.
                            AppUtils.closeFinally(fileOutputStream, t);
                            throw t;
                        }
                        fileOutputStream.close();
                    } catch (Throwable t) {
                        AppUtils.closeFinally(fileInputStream, t);
                        throw t;
                    }
                    fileInputStream.close();
                }
                // The vault file is deleted only after the restored copy is fully written, and the
                // delete result is not checked.
                file.delete();
                String id = this.recordId;
                // A null or empty id skips removing the metadata entry but still reports success.
                if (id != null && id.length() != 0) {
                    this.activity.getApplicationContext().getSharedPreferences("edr_quarantine_meta", 0).edit().remove(id).apply();
                }
                MainActivity.mainHandler.post(new QuarantineResultNotifier(resultCallback, 1));
            }
        } catch (Exception e) {
            MainActivity.mainHandler.post(new ErrorReply(resultCallback, e, 5));
        }
        return unit;
    }
}
