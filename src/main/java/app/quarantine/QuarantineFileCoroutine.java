/*
 * Moves a suspect file into an app-private vault inside a coroutine body. It hashes and measures
 * the original, claims a unique q_<millis>.quarantine file and encrypts the original into it. It
 * then deletes the original and stores a JSON record under the id in the edr_quarantine_meta
 * preferences. Every reply, whether the record, the missing-file case or an error, is posted to
 * MainActivity.mainHandler rather than called directly from the coroutine body.
 */
package app.quarantine;

import android.content.SharedPreferences;

import app.continuation.Continuation;
import app.coroutines.SuspendLambdaBase;
import app.scope.CoroutineScope;

import com.nd1.edr_mobile.MainActivity;

import java.io.File;

import core.KotlinUnit;

import functions.BinaryFunction;

import org.json.JSONObject;

import reply.MethodResult;

import tasks.ExternalTask;

import util.AppUtils;

public final class QuarantineFileCoroutine extends SuspendLambdaBase implements BinaryFunction {
    public final MethodResult callback;
    public final String filePath;
    public final MainActivity activity;
    public final String threatName;

    public QuarantineFileCoroutine(String filePath, MainActivity mainActivity, MethodResult resultCallback, String threatName, Continuation continuation) {
        super(continuation);
        this.filePath = filePath;
        this.activity = mainActivity;
        this.callback = resultCallback;
        this.threatName = threatName;
    }

    /**
     * Builds a fresh instance per run, carrying over all four inputs; the value argument is
     * ignored.
     */
    @Override
    public final Continuation create(Continuation continuation, Object value) {
        MethodResult resultCallback = this.callback;
        String threat = this.threatName;
        return new QuarantineFileCoroutine(this.filePath, this.activity, resultCallback, threat, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // Starts the body with Unit as the initial resumed value.
        return ((QuarantineFileCoroutine) create((Continuation) completion, (CoroutineScope) scope)).invokeSuspend(KotlinUnit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        String threat = this.threatName;
        KotlinUnit unit = KotlinUnit.INSTANCE;
        MethodResult resultCallback = this.callback;
        String path = this.filePath;
        MainActivity mainActivity = this.activity;
        AppUtils.throwOnFailure(result);
        try {
            File file = new File(path);
            if (!file.exists()) {
                // A missing source creates no vault file or record; ExternalTask receives the
                // callback and the path.
                MainActivity.mainHandler.post(new ExternalTask(2, resultCallback, path));
            } else {
                String computeSha256 = MainActivity.computeSha256(file);
                // A null hash is stored and reported as an empty string, so the sha256 field is
                // never null.
                if (computeSha256 == null) {
                    computeSha256 = "";
                }
                long length = file.length();
                String name = file.getName();
                File quarantineDir = new File(mainActivity.getApplicationContext().getFilesDir(), "quarantine");
                if (!quarantineDir.exists()) {
                    // The vault sits under the app's internal files directory, and mkdirs creates
                    // it on first use.
                    quarantineDir.mkdirs();
                }
                // The id is the time in milliseconds. createNewFile claims the vault file
                // atomically, so a quarantine in the same millisecond takes the next free number.
                long stamp = System.currentTimeMillis();
                while (!new File(quarantineDir, "q_" + stamp + ".quarantine").createNewFile()) {
                    stamp++;
                }
                String quarantineId = "q_" + stamp;
                File quarantinedFile = new File(quarantineDir, quarantineId.concat(".quarantine"));
                MainActivity.encryptFile(mainActivity, file, quarantinedFile);
                // The delete result is not checked here; it travels to the reply as
                // source_deleted, so the caller sees whether the original survived.
                boolean delete = file.delete();
                SharedPreferences sharedPreferences = mainActivity.getApplicationContext().getSharedPreferences("edr_quarantine_meta", 0);
                JSONObject metadata = new JSONObject();
                metadata.put("id", quarantineId);
                metadata.put("file_name", name);
                metadata.put("original_path", path);
                metadata.put("quarantined_path", quarantinedFile.getAbsolutePath());
                metadata.put("sha256", computeSha256);
                metadata.put("file_size", length);
                metadata.put("threat_name", threat);
                // This timestamp is taken after encryption, and QuarantineRecordTask takes its own
                // when it runs, so the stored and reported times can differ.
                metadata.put("quarantined_at", System.currentTimeMillis());
                // apply writes the record asynchronously, keyed by the same id that names the
                // vault file.
                sharedPreferences.edit().putString(quarantineId, metadata.toString()).apply();
                MainActivity.mainHandler.post(new QuarantineRecordTask(resultCallback, quarantineId, name, this.filePath, quarantinedFile, computeSha256, length, threat, delete));
            }
        } catch (Exception e) {
            // Any exception from hashing, file I/O, encryption or JSON building becomes an
            // ErrorReply on the main handler.
            MainActivity.mainHandler.post(new ErrorReply(resultCallback, e, 4));
        }
        return unit;
    }
}
