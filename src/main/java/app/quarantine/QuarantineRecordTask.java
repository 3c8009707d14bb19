/*
 * Posted to the main handler after a successful quarantine, it answers with a map of the fields
 * kept in the metadata record. It adds source_deleted, which tells whether the original file was
 * removed.
 */
package app.quarantine;

import collections.MapFactory;
import core.EventField;

import java.io.File;
import java.util.Map;

import reply.MethodResult;

public final class QuarantineRecordTask implements Runnable {
    public final MethodResult callback;
    public final String id;
    public final String fileName;
    public final String originalPath;
    public final File quarantinedFile;
    public final String sha256;
    public final long fileSize;
    public final String threatName;
    public final boolean deleted;

    /**
     * All values are fixed at construction, and run only reads them.
     */
    public QuarantineRecordTask(MethodResult callback, String id, String fileName, String originalPath, File quarantinedFile, String sha256, long fileSize, String threatName, boolean deleted) {
        this.callback = callback;
        this.id = id;
        this.fileName = fileName;
        this.originalPath = originalPath;
        this.quarantinedFile = quarantinedFile;
        this.sha256 = sha256;
        this.fileSize = fileSize;
        this.threatName = threatName;
        this.deleted = deleted;
    }

    @Override
    public final void run() {
        // quarantined_at is read when run executes, not copied from the stored record; file_size
        // and source_deleted are boxed for the map.
        Map<String, ? extends Object> mapOf = MapFactory.mapOf(new EventField[]{
            new EventField("id", this.id),
            new EventField("file_name", this.fileName),
            new EventField("original_path", this.originalPath),
            new EventField("quarantined_path", this.quarantinedFile.getAbsolutePath()),
            new EventField("sha256", this.sha256),
            new EventField("file_size", Long.valueOf(this.fileSize)),
            new EventField("threat_name", this.threatName),
            new EventField("quarantined_at", Long.valueOf(System.currentTimeMillis())),
            new EventField("source_deleted", Boolean.valueOf(this.deleted))
        });
        // success is called exactly once per run with the whole map.
        this.callback.success(mapOf);
    }
}
