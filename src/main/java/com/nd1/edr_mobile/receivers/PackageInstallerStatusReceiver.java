package com.nd1.edr_mobile.receivers;

import util.AppUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import core.EventField;

import com.nd1.edr_mobile.services.BehavioralAccessibilityService;

import collections.MapFactory;

import app.quarantine.PlatformApi;

public final class PackageInstallerStatusReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        int intExtra = intent.getIntExtra("android.content.pm.extra.STATUS", 1);
        String stringExtra = intent.getStringExtra("android.content.pm.extra.STATUS_MESSAGE");
        if (stringExtra == null) {
            stringExtra = "Status: " + intExtra;
        }
        Log.i("PkgInstallerReceiver", "PackageInstaller session callback diterima: status=" + intExtra + ", msg=" + stringExtra);
        if (intExtra != -1) {
            if (intExtra == 0) {
                Log.i("PkgInstallerReceiver", "Smart Silent Update BERHASIL: Paket versi terbaru telah terpasang sempurna!");
                BehavioralAccessibilityService.smartSilentActive = false;
                java.util.Map event = MapFactory.mapOf(new EventField[]{new EventField("event_type", "SILENT_UPDATE_SUCCESS"), new EventField("status", "SUCCESS"), new EventField("timestamp", System.currentTimeMillis())});
                AppUtils.sendEvent(event);
            } else {
                Log.w("PkgInstallerReceiver", "PackageInstaller session status: " + intExtra + " (" + stringExtra + ")");
                java.util.Map event = MapFactory.mapOf(new EventField[]{new EventField("event_type", "SILENT_UPDATE_STATUS"), new EventField("status_code", Integer.valueOf(intExtra)), new EventField("message", stringExtra), new EventField("timestamp", System.currentTimeMillis())});
                AppUtils.sendEvent(event);
            }
        } else {
            Log.i("PkgInstallerReceiver", "STATUS_PENDING_USER_ACTION diterima: Meneruskan intent ke sistem untuk auto-click Sentinel...");
            BehavioralAccessibilityService.smartSilentActive = true;
            BehavioralAccessibilityService.smartSilentSinceMs = System.currentTimeMillis();
            Intent confirmIntent = Build.VERSION.SDK_INT >= 33 ? (Intent) PlatformApi.getParcelableIntentExtra(intent) : (Intent) intent.getParcelableExtra("android.intent.extra.INTENT");
            if (confirmIntent != null) {
                confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirmIntent);
            }
        }
    }
}
