package com.nd1.edr_mobile.services;

/**
 * State of a smart silent update that waits for the user's confirmation.
 */
public final class BehavioralAccessibilityService {
    public static volatile boolean smartSilentActive;
    public static volatile long smartSilentSinceMs;
}
