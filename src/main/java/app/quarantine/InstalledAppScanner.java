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

/**
 * Runs one of three jobs chosen by index: 0 device info, 1 integrity scan, 2 installed-app audit.
 * Each job replies through mainHandler and catches its own exceptions.
 */
public final class InstalledAppScanner extends SuspendLambdaBase implements BinaryFunction {
    public final MainActivity activity;
    public final MethodResult result;
    public final int index;

    public InstalledAppScanner(
        MainActivity mainActivity2,
        MethodResult methodResult,
        Continuation continuation,
        int i
    ) {
        super(continuation);
        this.index = i;
        this.activity = mainActivity2;
        this.result = methodResult;
    }

    /**
     * The copy keeps the index, so it runs the same job.
     */
    @Override
    public final Continuation create(Continuation continuation, Object value) {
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
        // The body runs straight through without suspending, so invoke always returns Unit.
        InstalledAppScanner task = (InstalledAppScanner) create(continuation, scope);
        KotlinUnit kotlinUnit = KotlinUnit.INSTANCE;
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
                AppUtils.throwOnFailure(state);
                try {
                    Context application = context.getApplicationContext();
                    LinkedHashMap linkedHashMap = AppUtils.collectInfo(
                        application);
                    MainActivity.mainHandler.post(
                        new SuccessReply(methodResult,
                            linkedHashMap, 0)
                    );

                } catch (Exception e2) {
                    MainActivity.mainHandler.post(
                        new ErrorReply(methodResult, e2, 0)
                    );
                }
                return kotlinUnit;
            case 1:
                AppUtils.throwOnFailure(state);
                try {
                    Context context3 = context.getApplicationContext();
                    LinkedHashMap linkedHashMap2 =
                        DeviceIntegrityScanner.scanDevice(
                            context3);
                    MainActivity.mainHandler.post(
                        new SuccessReply(methodResult,
                            linkedHashMap2, 1));
                } catch (Exception e4) {
                    MainActivity.mainHandler.post(
                        new ErrorReply(methodResult, e4, 1));
                }
                return kotlinUnit;
            default:
                AppUtils.throwOnFailure(state);
                try {
                    PackageManager packageManager = context.getPackageManager();
                    List<PackageInfo> installedPackages;
                    // API 33 and up take a flags object. Older releases take int flag 4100
                    // (GET_PERMISSIONS | GET_SERVICES), which fills requestedPermissions and services.
                    if (Build.VERSION.SDK_INT >= 33) {
                        installedPackages = packageManager.getInstalledPackages(PlatformApi.packageInfoFlags());
                    } else {
                        installedPackages = packageManager.getInstalledPackages(4100);
                    }

                    List list = new ArrayList();
                    Iterator it2 = installedPackages.iterator();
                    while (it2.hasNext()) {
                        PackageInfo packageInfo = (PackageInfo) it2.next();
                        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                        if (applicationInfo == null) {
                            continue;
                        }
                        int i = applicationInfo.flags;
                        // Skip never-updated system apps and this app itself.
                        if (((i & 1) != 0 && (i & 128) == 0)
                                || BooleanUtils.areEqual(packageInfo.packageName, context.getPackageName())) {
                            continue;
                        }
                        String charSequence;
                        try {
                            // If the label lookup fails, the package name is used as the app name.
                            charSequence = packageManager.getApplicationLabel(applicationInfo).toString();
                        } catch (Exception unused6) {
                            charSequence = packageInfo.packageName;
                        }
                        List permissions;
                        String[] strArr = packageInfo.requestedPermissions;
                        if (strArr != null) {
                            permissions = ArrayConverter.toList(strArr);
                        } else {
                            // With no requested permissions the list is empty, so
                            // total_permissions is 0.
                            permissions = EmptyLists.EMPTY;
                        }
                        final String packageName = packageInfo.packageName;
                        String str2;
                        try {
                            int sdk = Build.VERSION.SDK_INT;
                            // API 30 and up use getInstallSourceInfo. Any lookup failure counts
                            // the same as having no installer.
                            if (sdk >= 30) {
                                str2 = packageManager.getInstallSourceInfo(packageName).getInstallingPackageName();
                            } else {
                                str2 = packageManager.getInstallerPackageName(packageName);
                            }
                        } catch (Exception e5) {
                            str2 = null;
                        }
                        // With no recorded installer, the app is labelled "Sideload/Browser" and
                        // counts as sideloaded.
                        if (str2 == null) {
                            str2 = "Sideload/Browser";
                        }

                        Set of = AppUtils.setOf(new String[]{"com.android.vending", "com.sec.android.app.samsungapps", "com.samsung.android.app.omcagent", "com.samsung.android.app.updatecenter", "com.xiaomi.mipicks", "com.huawei.appmarket"});
                        // Sideloaded means the installer is missing or is not in the store set
                        // above; the system package installer opening an APK file counts too.
                        boolean z2 = str2.equals("Sideload/Browser") || !of.contains(str2);
                        // Each prefix ends with a dot, so it matches only packages inside that
                        // namespace.
                        List listOf2 = CollectionFactory.listOf(new String[]{"com.google.android.", "com.android.", "com.samsung.", "com.sec.android.", "com.monotype.android."});

                        // Trusted: a known app or a system vendor package prefix, from the system
                        // image or a trusted store. A name alone proves nothing of who signed it.
                        boolean namesTrusted = !z2 || (i & 1) != 0;
                        boolean contains = namesTrusted && AppUtils.setOf(new String[]{"com.whatsapp", "com.whatsapp.w4b", "org.telegram.messenger", "org.thunderdog.challegram", "org.thoughtcrime.securesms", "com.instagram.android", "com.facebook.katana", "com.facebook.orca", "com.gojek.app", "com.gojek.gopay", "com.shopee.id", "com.tokopedia.tkpd", "id.bca.mobile", "com.bca", "com.bankmandiri.livin", "id.co.bri.brimo", "com.microsoft.office.word", "com.azure.authenticator", "us.zoom.videomeetings", "app.source.getcontact", "superapps.polri.presisi.presisi", "com.intsig.camscanner", "jp.ne.ibis.ibispaintx.app", "com.parakekok.komiku", "net.openvpn.openvpn", "ru.zdevs.zarchiver", "com.andi.waktusholatdankiblat", "com.linkedin.android", "com.indodax.abdur"}).contains(packageInfo.packageName);
                        // contains is true when the name is on the list or starts with any prefix.
                        if (!contains && namesTrusted && !listOf2.isEmpty()) {
                            Iterator it4 = listOf2.iterator();
                            while (it4.hasNext()) {
                                String str7 = (String) it4.next();
                                if (packageInfo.packageName.startsWith(str7)) {
                                    contains = true;
                                    break;
                                }
                            }
                        }

                        List listOf13 = new ArrayList();
                        boolean contains2 = permissions.contains("android.permission.BIND_ACCESSIBILITY_SERVICE") || AppUtils.declaresAccessibilityService(packageInfo);
                        boolean contains3 = permissions.contains("android.permission.SYSTEM_ALERT_WINDOW");
                        boolean z6 = permissions.contains("android.permission.RECEIVE_SMS") || permissions.contains("android.permission.READ_SMS");
                        boolean contains8 = permissions.contains("android.permission.REQUEST_INSTALL_PACKAGES");
                        boolean z7 = permissions.contains("android.permission.READ_CALL_LOG") || permissions.contains("android.permission.READ_CONTACTS");
                        boolean z8 = permissions.contains("android.permission.RECORD_AUDIO") || permissions.contains("android.permission.CAMERA");
                        // The order of these checks fixes the order of labels in
                        // dangerous_permissions. Call log, contacts, camera and microphone are
                        // listed but do not change the score.
                        if (contains2) {
                            listOf13.add("Aksesibilitas (Accessibility)");
                        }
                        if (contains3) {
                            listOf13.add("Jendela Melayang (Overlay)");
                        }
                        if (z6) {
                            listOf13.add("Baca/Terima SMS");
                        }
                        if (contains8) {
                            listOf13.add("Instal Paket Asing");
                        }
                        if (z7) {
                            listOf13.add("Log Panggilan/Kontak");
                        }
                        if (z8) {
                            listOf13.add("Kamera/Mikrofon");
                        }

                        // The first matching rule wins. Listed apps score 5, or 15 with
                        // accessibility. Otherwise: accessibility+overlay+SMS 95;
                        // accessibility+overlay 80; sideloaded+install+(overlay or SMS) 85;
                        // sideloaded+accessibility 75; sideloaded+(overlay or SMS) 45;
                        // accessibility 35; overlay 25; else 10. Example: a sideloaded app with
                        // accessibility, overlay and install scores 80, because the 80 rule is
                        // tested first.
                        int i2;
                        if (contains) {
                            i2 = contains2 ? 15 : 5;
                        } else if (contains2 && contains3 && z6) {
                            i2 = 95;
                        } else if (contains2 && contains3) {
                            i2 = 80;
                        } else if (z2 && contains8 && (contains3 || z6)) {
                            i2 = 85;
                        } else if (z2 && contains2) {
                            i2 = 75;
                        } else if (z2 && (contains3 || z6)) {
                            i2 = 45;
                        } else if (contains2) {
                            i2 = 35;
                        } else if (contains3) {
                            i2 = 25;
                        } else {
                            i2 = 10;
                        }

                        EventField eventField = new EventField("app_name", charSequence);
                        String str11 = packageInfo.packageName;
                        EventField eventField2 = new EventField("package_name", str11);
                        String str12 = packageInfo.versionName;
                        // A missing versionName is reported as "1.0".
                        if (str12 == null) {
                            str12 = "1.0";
                        }
                        // Eight keys per app; risk_score and total_permissions are boxed Integers.
                        list.add(MapFactory.mapOf(new EventField[]
                            {eventField, eventField2, new EventField("version_name", str12), new EventField("installer", str2), new EventField("is_sideloaded", z2), new EventField("risk_score", new Integer(i2)), new EventField("dangerous_permissions", listOf13), new EventField("total_permissions", new Integer(permissions.size()))}));
                    }

                    // Sorting is skipped for zero or one entry; otherwise RiskScoreComparator sets
                    // the order.
                    if (list.size() > 1) {
                        final RiskScoreComparator riskScoreComparator = new RiskScoreComparator();
                        if (list.size() > 1) {
                            Collections.sort(list, riskScoreComparator);
                        }
                    }
                    // An empty list is still sent as a success.
                    MainActivity.mainHandler.post(new ExternalTask(1, methodResult, list));
                } catch (Exception e6) {
                    // Any exception during the audit replies APP_AUDIT_ERROR, and no partial list
                    // is sent.
                    MainActivity.mainHandler.post(new ErrorReply(methodResult, e6, 3));
                }
                return kotlinUnit;
        }
    }
}
