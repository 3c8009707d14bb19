/*
 * A FileObserver for one folder that, on each finished write or move into it, launches a
 * FileScanTask for the named file in the watcher's scope.
 */
package app.monitor;

import android.os.FileObserver;
import android.util.Log;

import app.quarantine.FileScanTask;
import app.scope.CoroutineScope;
import app.security.ApkInspector;

import coroutines.CoroutineLauncher;

import java.io.File;

/**
 * Watches one folder; each file closed after writing or moved in is inspected in the watcher's
 * scope.
 */
public final class DownloadFolderObserver extends FileObserver {
    public final File folder;
    public final ApkInspector watcher;

    public DownloadFolderObserver(File folder, ApkInspector watcher) {
        // Only CLOSE_WRITE and MOVED_TO are watched, so a file still being written does not start
        // a scan.
        super(folder, FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO);
        this.folder = folder;
        this.watcher = watcher;
    }

    @Override
    public final void onEvent(int event, String path) {
        // An event without a path names no file, so there is nothing to scan.
        if (path == null) {
            return;
        }
        File file = new File(folder, path);
        Log.i("DownloadWatcher", "Berkas baru di " + folder.getName() + ": " + path);
        CoroutineLauncher.launch((CoroutineScope) watcher.second, null, new FileScanTask(file, watcher, null), 3);
    }
}
