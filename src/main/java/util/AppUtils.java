/*
 * Static helpers shared across the app. startUndispatched runs coroutine bodies on the caller, and
 * startCancellable runs them on the BackgroundDispatcher in the completion's context;
 * throwOnFailure and rethrow unwrap Failure results. Events go to the Dart side through
 * MainActivity's handler and channel. Device Owner policy calls use the DeviceOwnerReceiver
 * component. The rest handles device state: APK installs, the network risk report, and the
 * host-isolation flag and DNS blacklist held in LocalDnsVpnService statics.
 */
package util;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.ProxyInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import app.continuation.Continuation;
import androidx.core.content.FileProvider;

import app.freeze.SystemApiCompat;

import com.nd1.edr_mobile.MainActivity;
import com.nd1.edr_mobile.receivers.DeviceOwnerReceiver;
import com.nd1.edr_mobile.services.LocalDnsVpnService;

import contexts.ExecutionContext;
import contexts.InterceptorKey;

import collections.MapFactory;

import core.EventField;

import coroutines.Failure;

import functions.BinaryFunction;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import markers.SuspendMarker;

import scheduling.BackgroundDispatcher;

public abstract class AppUtils {

    /**
     * Arguments come value first and key second, while the EventField is built key first, so
     * pair(5, "risk") yields the field risk = 5.
     */
    public static EventField pair(Object value, String key) {
        return new EventField(key, value);
    }

    // Closes after a failure without hiding it: a failure of close itself is added as suppressed.
    public static void closeFinally(Closeable closeable, Throwable cause) {
        // The cause is not rethrown here; the caller still owns it. With a null cause, a failure
        // of close is discarded.
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            if (cause != null) {
                cause.addSuppressed(closeFailure);
            }
        }
    }

    public static String readText(Reader reader) throws IOException {
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[8192];
        // Only the chars read are appended, so a short final read adds no stale buffer contents.
        // An empty reader gives "". The reader is left open.
        for (int read = reader.read(buffer); read != -1; read = reader.read(buffer)) {
            builder.append(buffer, 0, read);
        }
        return builder.toString();
    }

    public static Set setOf(String[] items) {
        // Keeps first-seen order and drops duplicates: {"a", "b", "a"} gives [a, b].
        return new LinkedHashSet(Arrays.asList(items));
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions) {
        // Request code 0, so onRequestPermissionsResult receives 0 for every request made here.
        activity.requestPermissions(permissions, 0);
    }

    // A failed resume result is rethrown in the task that receives it.
    public static void throwOnFailure(Object result) {
        // Any other result, null included, passes through untouched.
        if (result instanceof Failure) {
            throw rethrow(((Failure) result).cause);
        }
    }

    // Runs the block on the calling thread and returns what it returns.
    public static Object startUndispatched(Object receiver, Continuation completion, BinaryFunction block) {
        // There is no dispatch and no context switch, so exceptions reach the caller directly. The
        // result may be COROUTINE_SUSPENDED, meaning completion is resumed later.
        return block.invoke(receiver, completion);
    }

    // Runs the block on the completion's dispatcher; its result resumes the completion.
    public static void startCancellable(BinaryFunction block, Object receiver, Continuation completion) {
        ((BackgroundDispatcher) completion.getContext().get(InterceptorKey.INSTANCE)).dispatch(() -> {
            // The completion's context must hold a BackgroundDispatcher under InterceptorKey; the
            // block runs on a thread of that pool.
            Object result;
            // A throw becomes a Failure, so the completion still resumes, with the error, instead
            // of the error ending on the pool thread.
            try {
                result = block.invoke(receiver, completion);
            } catch (Throwable thrown) {
                result = new Failure(thrown);
            }
            // COROUTINE_SUSPENDED means the block resumes completion itself later; resuming here
            // as well would resume it twice.
            if (result != SuspendMarker.COROUTINE_SUSPENDED) {
                completion.resumeWith(result);
            }
        });
    }

    public static ExecutionContext combineContexts(ExecutionContext first, ExecutionContext second) {
        return first.plus(second);
    }

    // Delivers an event to the Dart side on the main thread, once the channel is set up.
    public static void sendEvent(Map event) {
        // Posted even before the channel exists. The map is sent as passed, without a copy.
        MainActivity.mainHandler.post(() -> {
            // An event whose post runs while methodChannel is still null is dropped, not queued.
            if (MainActivity.methodChannel != null) {
                MainActivity.methodChannel.invokeMethod("onEdrEvent", event);
            }
        });
    }

    public static ComponentName deviceAdminComponent(Context context) {
        // This component is the admin passed to every DevicePolicyManager call in this class.
        return new ComponentName(context, DeviceOwnerReceiver.class);
    }

    // Denies, as Device Owner, each runtime permission that the package requests.
    // An app declares an accessibility service by guarding one of its services with
    // BIND_ACCESSIBILITY_SERVICE; it does not request that permission. Needs GET_SERVICES.
    public static boolean declaresAccessibilityService(PackageInfo packageInfo) {
        // A null services array reads as no service. The first guarded service found ends the
        // scan.
        if (packageInfo.services != null) {
            for (ServiceInfo service : packageInfo.services) {
                if ("android.permission.BIND_ACCESSIBILITY_SERVICE".equals(service.permission)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns at once, unlogged, unless this app is Device Owner. Only permissions whose base
     * protection is dangerous are set to denied. Names the PackageManager does not know are
     * skipped one at a time.
     */
    public static void revokePermissions(Context context, String packageName) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (!dpm.isDeviceOwnerApp(context.getPackageName())) {
            return;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            String[] requested = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions;
            // A package that requests nothing reports null here; nothing is denied or logged.
            if (requested == null) {
                return;
            }
            for (String permission : requested) {
                try {
                    // getProtection drops the extra protection flags, so a dangerous permission
                    // that carries flags still matches.
                    if (packageManager.getPermissionInfo(permission, 0).getProtection() == PermissionInfo.PROTECTION_DANGEROUS) {
                        dpm.setPermissionGrantState(deviceAdminComponent(context), packageName, permission, DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // unknown permission: nothing to deny
                }
            }
            // Logged once per package, whether or not any permission was dangerous.
            Log.w("AppUtils", "Izin runtime dicabut untuk " + packageName);
        } catch (Exception e) {
            // A missing package or a failing policy call ends the pass and is only logged.
            // Permissions denied before the failure stay denied.
            Log.e("AppUtils", "Gagal mencabut izin " + packageName + ": " + e.getMessage());
        }
    }

    // Blocks or allows, as Device Owner, the uninstall of this app.
    public static void setAntiUninstall(Context context, boolean enabled) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Without Device Owner nothing changes and only a warning is logged; the method returns
        // normally either way.
        if (dpm.isDeviceOwnerApp(context.getPackageName())) {
            dpm.setUninstallBlocked(deviceAdminComponent(context), context.getPackageName(), enabled);
            Log.i("AppUtils", "Anti-uninstall: " + enabled);
        } else {
            Log.w("AppUtils", "Anti-uninstall memerlukan Device Owner");
        }
    }

    public static void initialize(Context context) {
        // Loads the persisted flag into the VPN service's static, so it starts from what was last
        // saved.
        LocalDnsVpnService.isHostIsolated = isHostIsolated(context);
    }

    public static boolean isHostIsolated(Context context) {
        // Mode 0 is MODE_PRIVATE. A flag never written reads as false, meaning not isolated.
        return context.getSharedPreferences("edr_vpn_prefs", 0).getBoolean("is_host_isolated", false);
    }

    public static Set getDnsBlacklist() {
        // Returns the VPN service's own set, not a copy; changes made through it reach the
        // service.
        return LocalDnsVpnService.blockedDomains;
    }

    public static void updateDnsBlacklist(List domains) {
        // Only adds: a domain already present is kept once, and nothing is removed here.
        LocalDnsVpnService.blockedDomains.addAll(domains);
    }

    /**
     * Installs the APK through a PackageInstaller session whose status goes to the receiver that
     * MainActivity registered. True once the session is committed, false for a missing file.
     */
    public static boolean checkFile(MainActivity activity, File file) throws IOException {
        // A missing file returns before any session is created.
        if (!file.exists()) {
            return false;
        }
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        if (Build.VERSION.SDK_INT >= 31) {
            SystemApiCompat.setUserActionNotRequired(params);
        }
        int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            // The declared length tells the installer the size to expect. fsync flushes the bytes
            // before commit.
            try (OutputStream out = session.openWrite("update.apk", 0, file.length());
                 FileInputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[65536];
                for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                    out.write(buffer, 0, read);
                }
                session.fsync(out);
            }
            // setPackage keeps the status broadcast inside this app.
            Intent status = new Intent("com.nd1.edr.INSTALL_STATUS").setPackage(activity.getPackageName());
            // Using sessionId as the request code gives each session its own PendingIntent.
            // FLAG_MUTABLE lets the installer add its status extras.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, sessionId, status,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            // The session closes after commit, and the outcome arrives later through the
            // broadcast, so true means committed, not installed.
            session.commit(pendingIntent.getIntentSender());
        }
        Log.i("MainActivity", "Sesi PackageInstaller " + sessionId + " di-commit untuk " + file.getName());
        return true;
    }

    // The fallback: the system installer opened on the file.
    public static void installApk(MainActivity activity, File file) {
        // The authority must match a FileProvider declared in the manifest, or getUriForFile
        // throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * What the active network tells of its security, in DeviceIntegrityScanner's form. Weights are
     * HTTP proxy 45, VPN 30 and private DNS off 10, capped at 100; host isolation is recorded.
     */
    public static LinkedHashMap collectInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivityManager.getActiveNetwork();
        // With no active network both lookups are skipped: the type stays NONE and every flag
        // reads false.
        NetworkCapabilities capabilities = network != null ? connectivityManager.getNetworkCapabilities(network) : null;
        LinkProperties linkProperties = network != null ? connectivityManager.getLinkProperties(network) : null;
        String networkType = "NONE";
        if (capabilities != null) {
            // Transports are tested in this order, so a network with both Wi-Fi and cellular
            // reports WIFI.
            networkType = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "WIFI"
                    : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "CELLULAR"
                    : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ETHERNET" : "OTHER";
        }
        boolean vpnActive = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        ProxyInfo proxy = linkProperties != null ? linkProperties.getHttpProxy() : null;
        // A proxy counts only with a non-empty host.
        boolean proxyEnabled = proxy != null && proxy.getHost() != null && !proxy.getHost().isEmpty();
        boolean privateDnsActive = linkProperties != null && linkProperties.isPrivateDnsActive();
        boolean hostIsolated = isHostIsolated(context);
        List findings = new ArrayList();
        int riskScore = 0;
        if (proxyEnabled) {
            riskScore += 45;
            findings.add("Proxy HTTP aktif pada jaringan (" + proxy.getHost() + ":" + proxy.getPort() + "), lalu lintas berpotensi disadap (MITM)");
        }
        if (vpnActive) {
            riskScore += 30;
            findings.add("Lalu lintas jaringan melewati terowongan VPN");
        }
        // Private DNS off is scored only when a network exists, so an offline device scores 0.
        if (network != null && !privateDnsActive) {
            riskScore += 10;
            findings.add("Private DNS (DNS-over-TLS) tidak aktif");
        }
        // Isolation adds a finding but no points.
        if (hostIsolated) {
            findings.add("Perangkat sedang dalam isolasi jaringan (Host Containment)");
        }
        // Proxy, VPN and private DNS off give 45 + 30 + 10 = 85, which is CRITICAL. VPN with
        // private DNS off gives 40, exactly the WARNING threshold. VPN alone with private DNS on
        // gives 30, which is SAFE.
        int finalScore = Math.min(riskScore, 100);
        return (LinkedHashMap) MapFactory.mapOf(new EventField[]{
                new EventField("network_type", networkType),
                new EventField("is_vpn_active", vpnActive),
                new EventField("is_proxy_enabled", proxyEnabled),
                new EventField("is_private_dns_active", privateDnsActive),
                new EventField("is_host_isolated", hostIsolated),
                new EventField("risk_score", finalScore),
                new EventField("threat_level", finalScore >= 75 ? "CRITICAL" : finalScore >= 40 ? "WARNING" : "SAFE"),
                new EventField("findings", findings)});
    }

    /**
     * Throws the given throwable unchanged, checked or not, because the cast to T is erased and
     * nothing wraps it. The RuntimeException return type lets callers write throw rethrow(x), so
     * the compiler treats the path as ended. It never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
