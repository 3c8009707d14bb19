package com.nd1.edr_mobile.receivers;

import util.AppUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import core.EventField;

import com.nd1.edr_mobile.services.EdrMasterSentinelService;

import collections.ArrayConverter;
import collections.CollectionFactory;
import collections.MapFactory;
import collections.EmptyLists;

import app.quarantine.PlatformApi;
import app.quarantine.NotificationChannels;

import app.freeze.AppFreezeManager;
import app.freeze.AppWhitelistManager;

import text.StringUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class PackageInstallReceiver extends BroadcastReceiver {

    public static final Set TRUSTED_INSTALLERS = AppUtils.setOf(new String[]{"com.android.vending", "com.sec.android.app.samsungapps", "com.samsung.android.app.omcagent", "com.samsung.android.app.updatecenter", "com.xiaomi.mipicks", "com.huawei.appmarket"});
    public static final List TRUSTED_PACKAGE_PREFIXES = CollectionFactory.listOf(new String[]{"com.google.android.", "com.android.", "com.samsung.", "com.sec.android.", "com.monotype.android."});
    public static final Set WHITELISTED_PACKAGES = AppUtils.setOf(new String[]{"com.whatsapp", "com.whatsapp.w4b", "org.telegram.messenger", "org.thunderdog.challegram", "org.thoughtcrime.securesms", "com.instagram.android", "com.facebook.katana", "com.facebook.orca", "com.gojek.app", "com.gojek.gopay", "com.shopee.id", "com.tokopedia.tkpd", "id.bca.mobile", "com.bca", "com.bankmandiri.livin", "id.co.bri.brimo", "com.microsoft.office.word", "com.azure.authenticator", "us.zoom.videomeetings", "app.source.getcontact", "superapps.polri.presisi.presisi", "com.intsig.camscanner", "jp.ne.ibis.ibispaintx.app", "com.parakekok.komiku", "net.openvpn.openvpn", "ru.zdevs.zarchiver", "com.andi.waktusholatdankiblat", "com.linkedin.android", "com.indodax.abdur"});

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            switch (action.hashCode()) {
                case -810471698:
                    if (!action.equals("android.intent.action.PACKAGE_REPLACED")) {
                        return;
                    }
                    break;
                case 798292259:
                    if (!action.equals("android.intent.action.BOOT_COMPLETED")) {
                        return;
                    } else {
                        Log.i("PackageInstallReceiver", "Device rebooted. Memastikan EdrMasterSentinelService aktif...");
                        Intent serviceIntent = new Intent(context, EdrMasterSentinelService.class);
                        if (Build.VERSION.SDK_INT >= 26) {
                            NotificationChannels.startForeground(context, serviceIntent);
                            return;
                        } else {
                            context.startService(serviceIntent);
                            return;
                        }
                    }
                case 1544582882:
                    if (!action.equals("android.intent.action.PACKAGE_ADDED")) {
                        return;
                    }
                    break;
                default:
                    return;
            }
            Uri data = intent.getData();
            if (data != null) {
                String schemeSpecificPart = data.getSchemeSpecificPart();
                if (schemeSpecificPart != null && !schemeSpecificPart.equals(context.getPackageName())) {
                    Log.w("PackageInstallReceiver", "APLIKASI BARU TERPASANG / DIPERBARUI: ".concat(schemeSpecificPart));
                    Exception error;
                    try {
                        PackageManager packageManager = context.getPackageManager();
                        int sdkInt = Build.VERSION.SDK_INT;
                        PackageInfo packageInfo = sdkInt >= 33 ? packageManager.getPackageInfo(schemeSpecificPart, PlatformApi.packageInfoFlags()) : packageManager.getPackageInfo(schemeSpecificPart, PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES);
                        String[] requestedPermissions = packageInfo.requestedPermissions;
                        List permissions = requestedPermissions != null ? ArrayConverter.toList(requestedPermissions) : EmptyLists.EMPTY;
                        String installerPackageName = null;
                        try {
                            if (sdkInt >= 30) {
                                installerPackageName = packageManager.getInstallSourceInfo(schemeSpecificPart).getInstallingPackageName();
                            } else {
                                installerPackageName = packageManager.getInstallerPackageName(schemeSpecificPart);
                            }
                        } catch (Exception ignored) {
                        }
                        boolean isSideload = installerPackageName == null || !TRUSTED_INSTALLERS.contains(installerPackageName);
                        // A listed name or vendor prefix proves nothing of who signed the app: it counts
                        // only for the system image's apps and those a trusted store installed. The
                        // admin's own approvals always count.
                        boolean namesTrusted = !isSideload || AppWhitelistManager.isSystemPackage(context, schemeSpecificPart);
                        boolean isWhitelisted = namesTrusted ? AppWhitelistManager.isWhitelisted(context, schemeSpecificPart) || WHITELISTED_PACKAGES.contains(schemeSpecificPart)
                                : !AppWhitelistManager.defaultWhitelist.contains(schemeSpecificPart) && AppWhitelistManager.isWhitelisted(context, schemeSpecificPart);
                        List list = TRUSTED_PACKAGE_PREFIXES;
                        if (!isWhitelisted && namesTrusted && (list == null || !list.isEmpty())) {
                            Iterator iterator = list.iterator();
                            while (true) {
                                if (iterator.hasNext()) {
                                    if (schemeSpecificPart.startsWith((String) iterator.next())) {
                                        isWhitelisted = true;
                                        break;
                                    }
                                } else {
                                    isWhitelisted = false;
                                    break;
                                }
                            }
                        }
                        boolean hasAccessibility = false;
                        if (!permissions.isEmpty()) {
                            Iterator permissionIterator = permissions.iterator();
                            while (true) {
                                if (permissionIterator.hasNext()) {
                                    if (StringUtils.contains((String) permissionIterator.next(), "BIND_ACCESSIBILITY_SERVICE", true)) {
                                        hasAccessibility = true;
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                        }
                        hasAccessibility = hasAccessibility || AppUtils.declaresAccessibilityService(packageInfo);
                        boolean contains = permissions.contains("android.permission.SYSTEM_ALERT_WINDOW");
                        boolean readsSms = permissions.contains("android.permission.RECEIVE_SMS") || permissions.contains("android.permission.READ_SMS");
                        boolean canInstallPackages = permissions.contains("android.permission.REQUEST_INSTALL_PACKAGES");
                        int riskScore = 20;
                        if (isWhitelisted) {
                            riskScore = hasAccessibility ? 15 : 5;
                        } else {
                            if (hasAccessibility && contains && readsSms) {
                                riskScore = 95;
                            } else {
                                if (hasAccessibility && contains) {
                                    riskScore = 80;
                                } else {
                                    if (isSideload && canInstallPackages && (contains || readsSms)) {
                                        riskScore = 85;
                                    } else if (isSideload && hasAccessibility) {
                                        riskScore = 75;
                                    } else if (isSideload && (contains || readsSms)) {
                                        riskScore = 45;
                                    } else if (hasAccessibility) {
                                        riskScore = 35;
                                    } else if (contains) {
                                        riskScore = 25;
                                    }
                                }
                            }
                        }
                        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                        String appLabel = schemeSpecificPart;
                        if (applicationInfo != null) {
                            try {
                                appLabel = packageManager.getApplicationLabel(applicationInfo).toString();
                            } catch (Exception ignored) {
                            }
                        }
                        Log.i("PackageInstallReceiver", "Hasil Evaluasi Heuristik [" + schemeSpecificPart + " - '" + appLabel + "']: Skor = " + riskScore + " (Sideload: " + isSideload + ", Whitelisted: " + isWhitelisted + ")");
                        if (!isWhitelisted) {
                            Log.w("PackageInstallReceiver", "\ud83d\udee1\ufe0f ZERO-TRUST HOLDING: Aplikasi '" + appLabel + "' (" + schemeSpecificPart + ") belum disetujui. Membekukan dan menahan akses...");
                            AppWhitelistManager.holdForApproval(context, schemeSpecificPart, appLabel, installerPackageName == null ? "Sideload/Browser" : installerPackageName, riskScore);
                            AppUtils.revokePermissions(context, schemeSpecificPart);
                            AppFreezeManager.freezeApp(context, schemeSpecificPart);
                        }
                        java.util.Map event = MapFactory.mapOf(new EventField[]{new EventField("event_type", "PACKAGE_EVALUATED"), new EventField("package_name", schemeSpecificPart), new EventField("app_name", appLabel), new EventField("installer", installerPackageName == null ? "Sideload/Browser" : installerPackageName), new EventField("risk_score", Integer.valueOf(riskScore)), new EventField("is_whitelisted", Boolean.valueOf(isWhitelisted)), new EventField("is_dangerous", Boolean.valueOf(riskScore >= 80)), new EventField("timestamp", System.currentTimeMillis())});
                        AppUtils.sendEvent(event);
                        return;
                    } catch (Exception e) {
                        error = e;
                    }
                    Log.e("PackageInstallReceiver", "Gagal mengevaluasi paket " + schemeSpecificPart + ": " + error.getMessage());
                }
                return;
            }
            return;
        }
    }
}
