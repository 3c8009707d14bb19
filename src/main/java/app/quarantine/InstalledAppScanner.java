/*
 * Runs one of three background jobs, picked by index, and posts the outcome to the main handler as
 * a method-call reply. Index 0 replies with AppUtils.collectInfo's map, and index 1 with the
 * device integrity scan. Any other index audits installed apps: each package that is not a
 * never-updated system app or this app becomes a map with its installer, sideload flag, flagged
 * permission groups and risk score, and the list is sorted with RiskScoreComparator. invoke builds
 * a fresh copy through create and runs its body once on the calling thread.
 */
package app.quarantine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.nd1.edr_mobile.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import app.continuation.Continuation;
import app.coroutines.SuspendLambdaBase;
import app.freeze.DeviceIntegrityScanner;
import app.scope.CoroutineScope;
import collections.ArrayConverter;
import collections.CollectionFactory;
import collections.EmptyLists;
import collections.MapFactory;
import core.EventField;
import core.KotlinUnit;
import functions.BinaryFunction;
import lang.BooleanUtils;
import reply.MethodResult;
import tasks.ExternalTask;
import util.AppUtils;

public final class InstalledAppScanner extends SuspendLambdaBase implements BinaryFunction {
    public final MainActivity activity;
    public final MethodResult result;
    /**
     * index chooses the job in invokeSuspend and is carried into every copy create makes.
     */
    public final int index;

    public InstalledAppScanner(
        MainActivity mainActivity,
        MethodResult methodResult,
        Continuation continuation,
        int index
    ) {
        super(continuation);
        this.index = index;
        this.activity = mainActivity;
        this.result = methodResult;
    }

    @Override
    public final Continuation create(Continuation continuation, Object value) {
        // Indices other than 0 and 1 become 2, which still reaches the default branch of
        // invokeSuspend, so the job does not change.
        switch (this.index) {
            case 0:
                return new InstalledAppScanner(this.activity, this.result, continuation, 0);
            case 1:
                return new InstalledAppScanner(this.activity, this.result, continuation, 1);
            default:
                return new InstalledAppScanner(this.activity, this.result, continuation, 2);
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope scope = (CoroutineScope) obj;
        Continuation continuation = (Continuation) obj2;
        // The scope passed as create's value is ignored; the copy differs only in its
        // continuation.
        InstalledAppScanner task = (InstalledAppScanner) create(continuation, scope);
        KotlinUnit kotlinUnit = KotlinUnit.INSTANCE;
        // invokeSuspend is called directly with Unit as its state, so the whole job runs on the
        // calling thread before invoke returns Unit.
        task.invokeSuspend(kotlinUnit);
        return kotlinUnit;
    }

    @Override
    public final Object invokeSuspend(Object state) {
        KotlinUnit kotlinUnit = KotlinUnit.INSTANCE;
        Context context = this.activity;
        MethodResult methodResult = this.result;
        switch (this.index) {
            case 0:
                // throwOnFailure sits outside the try, so anything it throws escapes instead of
                // becoming an ErrorReply.
                AppUtils.throwOnFailure(state);
                try {
                    Context application = context.getApplicationContext();
                    LinkedHashMap linkedHashMap = AppUtils.collectInfo(
                        application);
                    // Replies are posted to the main handler instead of being sent from this
                    // thread; the map goes out unchanged through SuccessReply.
                    MainActivity.mainHandler.post(
                        new SuccessReply(methodResult,
                            linkedHashMap, 0)
                    );

                } catch (Exception e2) {
                    // Code 0 reports NET_SEC_ERROR with the exception's message.
                    MainActivity.mainHandler.post(
                        new ErrorReply(methodResult, e2, 0)
                    );
                }
                return kotlinUnit;
            case 1:
                AppUtils.throwOnFailure(state);
                try {
                    Context application = context.getApplicationContext();
                    LinkedHashMap integrity =
                        DeviceIntegrityScanner.scanDevice(
                            application);
                    MainActivity.mainHandler.post(
                        new SuccessReply(methodResult,
                            integrity, 1));
                } catch (Exception e4) {
                    // Code 1 reports INTEGRITY_ERROR.
                    MainActivity.mainHandler.post(
                        new ErrorReply(methodResult, e4, 1));
                }
                return kotlinUnit;
            default:
                AppUtils.throwOnFailure(state);
                try {
                    // The query flags below ask for requested permissions and declared services,
                    // which the permission checks and declaresAccessibilityService rely on.
                    PackageManager packageManager = context.getPackageManager();
                    List<PackageInfo> installedPackages;
                    // API 33 and up take a flags object. Older releases take the same flags as an int;
                    // they fill requestedPermissions and services.
                    if (Build.VERSION.SDK_INT >= 33) {
                        installedPackages = packageManager.getInstalledPackages(PlatformApi.packageInfoFlags());
                    } else {
                        installedPackages = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES);
                    }

                    // Collects one map per audited package; it is sorted and sent only after the
                    // loop finishes.
                    List list = new ArrayList();
                    Iterator packageIterator = installedPackages.iterator();
                    while (packageIterator.hasNext()) {
                        PackageInfo packageInfo = (PackageInfo) packageIterator.next();
                        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                        // Packages without application info are skipped because the system flags
                        // and label both come from it.
                        if (applicationInfo == null) {
                            continue;
                        }
                        int flags = applicationInfo.flags;
                        // Skip never-updated system apps and this app itself.
                        if (((flags & ApplicationInfo.FLAG_SYSTEM) != 0 && (flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0)
                                || BooleanUtils.areEqual(packageInfo.packageName, context.getPackageName())) {
                            continue;
                        }
                        String appName;
                        try {
                            // If the label lookup throws, the package name is used as the display
                            // name.
                            appName = packageManager.getApplicationLabel(applicationInfo).toString();
                        } catch (Exception ignored) {
                            appName = packageInfo.packageName;
                        }
                        List permissions;
                        // requestedPermissions may be null, so an empty list is used to keep the
                        // contains checks and total_permissions working.
                        String[] requestedPermissions = packageInfo.requestedPermissions;
                        if (requestedPermissions != null) {
                            permissions = ArrayConverter.toList(requestedPermissions);
                        } else {
                            permissions = EmptyLists.EMPTY;
                        }
                        final String packageName = packageInfo.packageName;
                        String installer;
                        try {
                            int sdk = Build.VERSION.SDK_INT;
                            // getInstallSourceInfo exists from API 30, while older releases use
                            // getInstallerPackageName. Either call may throw for a package it
                            // cannot resolve, which leaves installer null.
                            if (sdk >= 30) {
                                installer = packageManager.getInstallSourceInfo(packageName).getInstallingPackageName();
                            } else {
                                installer = packageManager.getInstallerPackageName(packageName);
                            }
                        } catch (Exception ignored) {
                            installer = null;
                        }
                        // A null installer becomes the literal "Sideload/Browser", which the
                        // sideload check tests for by exact match.
                        if (installer == null) {
                            installer = "Sideload/Browser";
                        }

                        // An installer counts as a store only on an exact match with one of these
                        // package names.
                        Set trustedInstallers = AppUtils.setOf(new String[]{"com.android.vending", "com.sec.android.app.samsungapps", "com.samsung.android.app.omcagent", "com.samsung.android.app.updatecenter", "com.xiaomi.mipicks", "com.huawei.appmarket"});
                        // Sideloaded means the installer is missing or is not in the store set
                        // above; the system package installer opening an APK file counts too.
                        boolean isSideloaded = installer.equals("Sideload/Browser") || !trustedInstallers.contains(installer);
                        List trustedPrefixes = CollectionFactory.listOf(new String[]{"com.google.android.", "com.android.", "com.samsung.", "com.sec.android.", "com.monotype.android."});

                        // Trusted: a known app or a system vendor package prefix, from the system
                        // image or a trusted store. A name alone proves nothing of who signed it.
                        boolean namesTrusted = !isSideloaded || (flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                        // Example: com.whatsapp installed from a store in the set is trusted, but
                        // the same name from any other installer is not unless the package has
                        // FLAG_SYSTEM.
                        boolean isTrusted = namesTrusted && AppUtils.setOf(new String[]{"com.whatsapp", "com.whatsapp.w4b", "org.telegram.messenger", "org.thunderdog.challegram", "org.thoughtcrime.securesms", "com.instagram.android", "com.facebook.katana", "com.facebook.orca", "com.gojek.app", "com.gojek.gopay", "com.shopee.id", "com.tokopedia.tkpd", "id.bca.mobile", "com.bca", "com.bankmandiri.livin", "id.co.bri.brimo", "com.microsoft.office.word", "com.azure.authenticator", "us.zoom.videomeetings", "app.source.getcontact", "superapps.polri.presisi.presisi", "com.intsig.camscanner", "jp.ne.ibis.ibispaintx.app", "com.parakekok.komiku", "net.openvpn.openvpn", "ru.zdevs.zarchiver", "com.andi.waktusholatdankiblat", "com.linkedin.android", "com.indodax.abdur"}).contains(packageInfo.packageName);
                        // isTrusted is true when the name is on the list or starts with any prefix.
                        if (!isTrusted && namesTrusted && !trustedPrefixes.isEmpty()) {
                            Iterator prefixIterator = trustedPrefixes.iterator();
                            while (prefixIterator.hasNext()) {
                                String prefix = (String) prefixIterator.next();
                                if (packageInfo.packageName.startsWith(prefix)) {
                                    isTrusted = true;
                                    break;
                                }
                            }
                        }

                        // Each flag adds one user-facing label, in the fixed order of the checks
                        // below, so an app can list up to six.
                        List dangerousPermissions = new ArrayList();
                        // Accessibility use is detected from the requested permission or from the
                        // package's declared services.
                        boolean usesAccessibility = permissions.contains("android.permission.BIND_ACCESSIBILITY_SERVICE") || AppUtils.declaresAccessibilityService(packageInfo);
                        boolean drawsOverlays = permissions.contains("android.permission.SYSTEM_ALERT_WINDOW");
                        boolean readsSms = permissions.contains("android.permission.RECEIVE_SMS") || permissions.contains("android.permission.READ_SMS");
                        boolean installsPackages = permissions.contains("android.permission.REQUEST_INSTALL_PACKAGES");
                        boolean readsCallLogOrContacts = permissions.contains("android.permission.READ_CALL_LOG") || permissions.contains("android.permission.READ_CONTACTS");
                        boolean usesCameraOrMicrophone = permissions.contains("android.permission.RECORD_AUDIO") || permissions.contains("android.permission.CAMERA");
                        if (usesAccessibility) {
                            dangerousPermissions.add("Aksesibilitas (Accessibility)");
                        }
                        if (drawsOverlays) {
                            dangerousPermissions.add("Jendela Melayang (Overlay)");
                        }
                        if (readsSms) {
                            dangerousPermissions.add("Baca/Terima SMS");
                        }
                        if (installsPackages) {
                            dangerousPermissions.add("Instal Paket Asing");
                        }
                        if (readsCallLogOrContacts) {
                            dangerousPermissions.add("Log Panggilan/Kontak");
                        }
                        if (usesCameraOrMicrophone) {
                            dangerousPermissions.add("Kamera/Mikrofon");
                        }

                        // The first matching rule wins, so the order matters. Trusted apps get 5,
                        // or 15 if they use accessibility. Otherwise the scores are:
                        // accessibility, overlay and SMS 95; accessibility and overlay 80;
                        // sideloaded with install-packages and overlay or SMS 85; sideloaded with
                        // accessibility 75; sideloaded with overlay or SMS 45; accessibility 35;
                        // overlay 25; else 10. Example: a sideloaded app with accessibility,
                        // overlay and install-packages but no SMS gets 80, because that rule is
                        // tested before 85.
                        int riskScore;
                        if (isTrusted) {
                            riskScore = usesAccessibility ? 15 : 5;
                        } else if (usesAccessibility && drawsOverlays && readsSms) {
                            riskScore = 95;
                        } else if (usesAccessibility && drawsOverlays) {
                            riskScore = 80;
                        } else if (isSideloaded && installsPackages && (drawsOverlays || readsSms)) {
                            riskScore = 85;
                        } else if (isSideloaded && usesAccessibility) {
                            riskScore = 75;
                        } else if (isSideloaded && (drawsOverlays || readsSms)) {
                            riskScore = 45;
                        } else if (usesAccessibility) {
                            riskScore = 35;
                        } else if (drawsOverlays) {
                            riskScore = 25;
                        } else {
                            riskScore = 10;
                        }

                        EventField eventField = new EventField("app_name", appName);
                        EventField eventField2 = new EventField("package_name", packageName);
                        String versionName = packageInfo.versionName;
                        // A missing versionName is reported as "1.0".
                        if (versionName == null) {
                            versionName = "1.0";
                        }
                        // total_permissions counts every requested permission, not just the
                        // flagged ones; is_sideloaded and risk_score go in as boxed values.
                        list.add(MapFactory.mapOf(new EventField[]
                            {eventField, eventField2, new EventField("version_name", versionName), new EventField("installer", installer), new EventField("is_sideloaded", isSideloaded), new EventField("risk_score", Integer.valueOf(riskScore)), new EventField("dangerous_permissions", dangerousPermissions), new EventField("total_permissions", Integer.valueOf(permissions.size()))}));
                    }

                    // Lists of zero or one entry are sent in their original order; longer lists
                    // follow RiskScoreComparator over the entry maps.
                    if (list.size() > 1) {
                        final RiskScoreComparator riskScoreComparator = new RiskScoreComparator();
                        if (list.size() > 1) {
                            Collections.sort(list, riskScoreComparator);
                        }
                    }
                    // The finished list goes to ExternalTask with tag 1 and is posted to the same
                    // handler as the other replies.
                    MainActivity.mainHandler.post(new ExternalTask(1, methodResult, list));
                } catch (Exception e6) {
                    // Code 3 reports APP_AUDIT_ERROR; one exception outside the per-package try
                    // blocks drops the whole list.
                    MainActivity.mainHandler.post(new ErrorReply(methodResult, e6, 3));
                }
                return kotlinUnit;
        }
    }
}
