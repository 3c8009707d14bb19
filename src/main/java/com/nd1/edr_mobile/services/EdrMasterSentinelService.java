/*
 * Keeps a foreground service alive that starts the download watching and monitoring coroutines,
 * and tears them down when it is destroyed. onCreate posts the ongoing notification and builds an
 * ApkInspector. It then launches a SentinelWorker on the inspector's scope, registers a MediaStore
 * download observer, and finally launches the monitor task on this service's scope. onDestroy
 * cancels that job and the scope's job, stops the inspector's file observers and unregisters its
 * content observer. runSuspendedJob moves a SentinelWorker onto the background dispatcher for a
 * suspending caller, and verifyFileSha256 compares a file's digest with an expected hex string.
 */
package com.nd1.edr_mobile.services;

import util.AppUtils;

import scopes.ScopedCoroutine;
import scopes.ThreadContexts;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import app.monitor.DownloadObserver;
import tasks.MonitorContinuation;
import app.monitor.SentinelWorker;

import app.quarantine.NotificationChannels;
import app.quarantine.ByteHexFormatter;

import app.scope.CoroutineScope;
import app.security.ApkInspector;

import checks.Preconditions;

import scheduling.BackgroundDispatcher;

import collections.ArrayConverter;

import contexts.ContextElement;
import contexts.ExecutionContext;
import contexts.InterceptorKey;

import markers.SuspendMarker;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import lang.BooleanUtils;

import core.KotlinUnit;

import coroutines.ContextFolds;
import coroutines.ContextSwitchCoroutine;
import coroutines.CoroutineDispatchers;
import coroutines.CoroutineJob;
import coroutines.CoroutineLauncher;
import coroutines.Failure;
import coroutines.IncompleteState;
import coroutines.JobKey;
import coroutines.LaunchedJob;
import coroutines.StateBox;
import coroutines.SupervisingJob;
import coroutines.UndispatchedContinuation;

public final class EdrMasterSentinelService extends Service {
    /**
     * Set in onCreate and read in onDestroy to stop its file observers and unregister its content
     * observer; it is null until onCreate assigns it.
     */
    public ApkInspector downloadWatcher;
    /**
     * Handle to the monitor task launched at the end of onCreate; onDestroy cancels it before
     * anything else.
     */
    public LaunchedJob monitorJob;
    /**
     * Built once per instance from the background dispatcher plus a SupervisingJob; onDestroy
     * cancels the work on it through that job.
     */
    public final CoroutineScope scope;

    public EdrMasterSentinelService() {
        super();
        BackgroundDispatcher dispatcher = CoroutineDispatchers.background;
        SupervisingJob supervisor = new SupervisingJob();
        this.scope = CoroutineLauncher.createScope(AppUtils.combineContexts(dispatcher, supervisor));
    }

    // Runs the sentinel work on the background dispatcher, switching the caller's context and suspending until it ends.
    public static final Object runSuspendedJob(EdrMasterSentinelService service, MonitorContinuation continuation) {
        try {
            ContextElement dispatcher = CoroutineDispatchers.background;
            StateBox stateBox = null;
            SentinelWorker block = new SentinelWorker(service, null, 1);
            ExecutionContext oldContext = continuation.context;
            ExecutionContext newContext;
            // The fold picks how the dispatcher is merged: plain plus when it yields false, the
            // CoroutineLauncher.newContext helper otherwise.
            if (!(Boolean) dispatcher.fold(Boolean.FALSE, ContextFolds.copyableCheck)) {
                newContext = oldContext.plus(dispatcher);
            } else {
                newContext = CoroutineLauncher.newContext(oldContext, dispatcher, false);
            }
            CoroutineJob job = (CoroutineJob) newContext.get(JobKey.INSTANCE);
            // A cancelled job in the merged context stops the call before any work starts, by
            // throwing its cancellation exception.
            if (job != null && !job.isActive()) {
                throw job.getCancellationException();
            }
            SuspendMarker suspended = SuspendMarker.COROUTINE_SUSPENDED;
            Object result;
            done: {
                // Three start paths follow. An identical context runs the block in place under a
                // ScopedCoroutine. A different interceptor dispatches it. A changed context with
                // the same interceptor runs it in place with the thread context swapped.
                if (newContext == oldContext) {
                    ScopedCoroutine coroutine = new ScopedCoroutine(newContext, continuation);
                    result = AppUtils.startUndispatched(coroutine, coroutine, block);
                } else {
                    InterceptorKey interceptorKey = InterceptorKey.INSTANCE;
                    if (!BooleanUtils.areEqual(newContext.get(interceptorKey), oldContext.get(interceptorKey))) {
                        ContextSwitchCoroutine coroutine = new ContextSwitchCoroutine(newContext, continuation);
                        AppUtils.startCancellable(block, coroutine, coroutine);
                        AtomicIntegerFieldUpdater decision = ContextSwitchCoroutine.DECISION;
                        // 0 = undecided, 1 = suspended, 2 = already resumed
                        do {
                            int state = decision.get(coroutine);
                            if (state != 0) {
                                if (state == 2) {
                                    // A finished result may be wrapped in a StateBox; its inner
                                    // state, when non-null, is the real value, and a Failure
                                    // rethrows its cause to the caller.
                                    result = coroutine.getState();
                                    if (result instanceof StateBox) {
                                        stateBox = (StateBox) result;
                                    }
                                    if (stateBox != null) {
                                        IncompleteState inner = stateBox.state;
                                        if (inner != null) {
                                            result = inner;
                                        }
                                    }
                                    if (result instanceof Failure) {
                                        throw ((Failure) result).cause;
                                    }
                                    break done;
                                }
                                // State 1 here means this coroutine was already marked suspended,
                                // which this one-shot decision treats as an error.
                                Preconditions.fail("Already suspended");
                                return null;
                            }
                        } while (!decision.compareAndSet(coroutine, 0, 1));
                        result = suspended;
                    } else {
                        UndispatchedContinuation coroutine = new UndispatchedContinuation(newContext, continuation);
                        ExecutionContext coroutineContext = coroutine.context;
                        // The thread context is switched for the in-place run and restored in
                        // finally, even if the block throws.
                        Object previousState = ThreadContexts.update(coroutineContext, null);
                        try {
                            result = AppUtils.startUndispatched(coroutine, coroutine, block);
                        } finally {
                            ThreadContexts.restore(coroutineContext, previousState);
                        }
                    }
                }
            }
            // Only the suspend marker is passed back as is; any finished value is replaced with
            // the unit instance.
            if (result == suspended) {
                return result;
            }
            return KotlinUnit.INSTANCE;
        } catch (Throwable thrown) {
            // rethrow hands on checked exceptions from the block unchanged.
            throw rethrow(thrown);
        }
    }

    // An empty expected hash skips the check.
    public static final boolean verifyFileSha256(EdrMasterSentinelService service, File file, String expectedHash) {
        if (expectedHash.length() == 0) {
            return true;
        }
        try {
            // Streams the file in 64 KiB chunks so large files are hashed without loading them
            // whole.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            FileInputStream stream = new FileInputStream(file);
            try {
                byte[] buffer = new byte[65536];
                for (int read = stream.read(buffer); read != -1; read = stream.read(buffer)) {
                    md.update(buffer, 0, read);
                }
            } catch (Throwable e) {
                // On a read failure the stream is closed with the error attached and the error
                // rethrown; an Exception then lands in the outer catch, so the method returns
                // false.
                AppUtils.closeFinally(stream, e);
                throw e;
            }
            stream.close();
            byte[] dataBytes = md.digest();
            // Each digest byte becomes hex text through ByteHexFormatter and the pieces are
            // joined; equalsIgnoreCase lets an expected hash in either letter case match.
            String actualHash = ArrayConverter.joinToString(dataBytes, new ByteHexFormatter(1));
            return actualHash.equalsIgnoreCase(expectedHash);
        } catch (Exception e) {
            Log.e("EdrSentinelService", "Gagal hitung SHA-256: " + e.getMessage());
            return false;
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service runs only by being started.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        Log.i("EdrSentinelService", "Inisialisasi EdrMasterSentinelService (Foreground Service Anti-Kill)...");
        int sdkInt = Build.VERSION.SDK_INT;
        // Notification channels exist from API 26 on, and the channel is created before the
        // notification that uses it.
        if (sdkInt >= 26) {
            NotificationChannel channel = NotificationChannels.createEdrChannel();
            NotificationChannels.setEdrDescription(channel);
            NotificationChannels.hideBadge(channel);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
        Notification it = (sdkInt >= 26 ? NotificationChannels.sentinelNotification(this) : new Notification.Builder(this))
                .setContentTitle("Perisai Keamanan EDR Aktif")
                .setContentText("Memantau sistem, unduhan, dan lalu lintas jaringan secara real-time.")
                .setSmallIcon(android.R.drawable.ic_lock_idle_lock).setOngoing(true).build();
        // The service becomes foreground under id 1001 before any watcher starts.
        startForeground(1001, it);
        Context applicationContext = getApplicationContext();
        ApkInspector watcher = new ApkInspector(applicationContext);
        this.downloadWatcher = watcher;
        Log.i("DownloadWatcher", "Memulai pemantauan folder Download, WhatsApp Media, & MediaStore...");
        // The watcher's worker is launched on the inspector's own scope, held in its second field,
        // not on this service's scope.
        CoroutineLauncher.launch((CoroutineScope) watcher.second, CoroutineDispatchers.background,
                new SentinelWorker(watcher, null, 0), 2);
        Looper mainLooper = Looper.getMainLooper();
        Handler handler = new Handler(mainLooper);
        // The observer gets a main-looper Handler, so its change callbacks are delivered on the
        // main thread.
        watcher.fourth = new DownloadObserver(handler);
        try {
            ContentResolver contentResolver = applicationContext.getContentResolver();
            Uri uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            DownloadObserver dObs = (DownloadObserver) watcher.fourth;
            // Registered with notifyForDescendants true, so changes under any item of the
            // Downloads collection are reported. A failure is only logged, and onCreate still goes
            // on to start the monitor.
            contentResolver.registerContentObserver(uri, true, dObs);
        } catch (Exception e) {
            Log.w("DownloadWatcher", "Gagal mendaftarkan ContentObserver MediaStore: " + e.getMessage());
        }
        MonitorContinuation monitorTask = new MonitorContinuation(this, null, 0);
        // The monitor task runs on this service's scope, and its job is kept for onDestroy.
        this.monitorJob = CoroutineLauncher.launch(scope, null, monitorTask, 3);
    }

    @Override
    public final void onDestroy() {
        Log.w("EdrSentinelService", "EdrMasterSentinelService dimatikan! Menghentikan services...");
        CoroutineJob monitor = this.monitorJob;
        // Null when onCreate never reached the launch.
        if (monitor != null) {
            monitor.cancel(null);
        }
        CoroutineScope serviceScope = this.scope;
        // The constructor gave the scope a SupervisingJob, so this lookup is expected to find a
        // job; cancelling it stops the remaining coroutines on the scope.
        CoroutineJob job = (CoroutineJob) serviceScope.coroutineContext.get(JobKey.INSTANCE);
        if (job != null) {
            job.cancel(null);
            ApkInspector watcher = this.downloadWatcher;
            if (watcher != null) {
                // The inspector's third field holds its FileObserver list; each entry is stopped
                // and the list cleared, so no path stays watched.
                ArrayList observers = (ArrayList) watcher.third;
                for (Object fileObserver : observers) {
                    ((FileObserver) fileObserver).stopWatching();
                }
                observers.clear();
                DownloadObserver dObs = (DownloadObserver) watcher.fourth;
                // The content observer is unregistered through the context held in the inspector's
                // first field.
                if (dObs != null) {
                    ((Context) watcher.first).getContentResolver().unregisterContentObserver(dObs);
                }
                Log.i("DownloadWatcher", "Pemantauan download dihentikan.");
            }
            // super.onDestroy runs on this path, after all the cleanup.
            super.onDestroy();
            return;
        }
        Preconditions.requireJob(serviceScope, "Scope cannot be cancelled because it does not have a job: ");
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("EdrSentinelService", "EdrMasterSentinelService berjalan dengan flag START_STICKY");
        // START_STICKY asks the system to recreate the service after killing it, and onCreate then
        // sets everything up again.
        return START_STICKY;
    }

    // Lets checked exceptions pass through without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T lets the compiler treat the throw as unchecked; the
        // RuntimeException return type lets callers write throw rethrow(x) with no code needed
        // after it.
        throw (T) thrown;
    }
}
