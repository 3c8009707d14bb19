/*
 * Static helpers that each make a single newer Android platform call, mostly with a fixed
 * argument, and keep no state. A caller gets an ImageReader builder from newImageReaderBuilder,
 * configures it with the format, usage and image-count helpers, then builds it itself.
 */
package app.quarantine;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.SyncFence;
import android.media.ImageReader;
import android.view.SurfaceControl;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/**
 * Thin static wrappers around newer platform APIs.
 */
public abstract class PlatformApi {

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        // The first argument is the callback priority, fixed at 0 for every caller.
        dispatcher.registerOnBackInvokedCallback(0, callback);
    }

    public static void makeVisible(SurfaceControl.Builder builder) {
        builder.setHidden(false);
    }

    public static void disableAutoHandwriting(View view) {
        view.setAutoHandwritingEnabled(false);
    }

    public static void limitMaxImages(ImageReader.Builder builder) {
        builder.setMaxImages(7);
    }

    public static void awaitFence(SyncFence fence) {
        // Blocks the calling thread with no timeout until the fence signals; the boolean result of
        // awaitForever is discarded.
        fence.awaitForever();
    }

    public static ImageReader.Builder newImageReaderBuilder(int width, int height) {
        return new ImageReader.Builder(width, height);
    }

    // 0x100 == USAGE_GPU_SAMPLED_IMAGE
    public static void setUsageFlag(ImageReader.Builder builder) {
        builder.setUsage(0x100L);
    }

    public static void setPrivateImageFormat(ImageReader.Builder builder) {
        // With PRIVATE format, image contents are device-specific and not exposed through
        // CPU-readable planes.
        builder.setImageFormat(ImageFormat.PRIVATE);
    }

    public static Object getParcelableIntentExtra(Intent intent) {
        // The typed overload returns the extra only if it is an Intent, and null when it is
        // absent.
        return intent.getParcelableExtra("android.intent.extra.INTENT", Intent.class);
    }

    public static PackageManager.PackageInfoFlags packageInfoFlagsNone() {
        return PackageManager.PackageInfoFlags.of(0L);
    }

    public static PackageManager.PackageInfoFlags packageInfoFlags() {
        // The ORed flags make the returned PackageInfo carry requested permissions and declared
        // services.
        return PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES);
    }

    public static PackageManager.ResolveInfoFlags resolveInfoFlagsNone() {
        return PackageManager.ResolveInfoFlags.of(0L);
    }

    // 65536 == MATCH_DEFAULT_ONLY
    public static PackageManager.ResolveInfoFlags resolveInfoFlags() {
        return PackageManager.ResolveInfoFlags.of(65536L);
    }

    public static void noOp() {}
}
