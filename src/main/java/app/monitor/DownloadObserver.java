package app.monitor;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

/**
 * Told of changes under MediaStore's Downloads; the files themselves are inspected by the folder
 * observers.
 */
public final class DownloadObserver extends ContentObserver {
    public DownloadObserver(Handler handler) {
        super(handler);
    }

    @Override
    public final void onChange(boolean selfChange, Uri uri) {
        Log.i("DownloadWatcher", "Perubahan MediaStore Downloads: " + uri);
    }
}
