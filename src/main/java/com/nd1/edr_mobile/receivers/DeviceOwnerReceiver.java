package com.nd1.edr_mobile.receivers;

import util.AppUtils;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class DeviceOwnerReceiver extends DeviceAdminReceiver {

    @Override
    public final void onEnabled(Context context, Intent intent) {
        super.onEnabled(context, intent);
        Log.i("DeviceOwnerReceiver", "Hak Device Admin / Device Owner BERHASIL DIAKTIFKAN!");
        AppUtils.setAntiUninstall(context, true);
    }

    @Override
    public final void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);
        Log.w("DeviceOwnerReceiver", "Hak Device Admin / Device Owner DICABUT!");
    }
}
