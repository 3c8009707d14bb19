/*
 * When run, sends one APP_PENDING_APPROVAL event through AppUtils.sendEvent, carrying the package,
 * app name, installer and risk score given at construction.
 */
package app.freeze;

import collections.MapFactory;

import core.EventField;

import util.AppUtils;

/**
 * Tells the Dart side that a newly installed app waits for approval.
 */
public final class PendingApprovalReporter implements Runnable {
    public final String packageName;
    public final String appName;
    public final String installerPackage;
    public final int riskScore;

    public PendingApprovalReporter(String packageName, String appName, String installerPackage, int riskScore) {
        this.packageName = packageName;
        this.appName = appName;
        this.installerPackage = installerPackage;
        this.riskScore = riskScore;
    }

    @Override
    public final void run() {
        // mapOf keeps the fields in the order listed; the timestamp is read when run executes, so
        // a delayed post carries the later time.
        AppUtils.sendEvent(MapFactory.mapOf(new EventField[]{
                new EventField("event_type", "APP_PENDING_APPROVAL"),
                new EventField("package_name", packageName),
                new EventField("app_name", appName),
                new EventField("installer", installerPackage),
                new EventField("risk_score", Integer.valueOf(riskScore)),
                new EventField("timestamp", Long.valueOf(System.currentTimeMillis()))}));
    }
}
