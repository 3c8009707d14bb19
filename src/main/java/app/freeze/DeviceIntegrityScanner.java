/*
 * Checks the running device for signs of rooting, process tracing and weakened security settings,
 * then scores and reports what it finds. scanMounts, getTracerPid and isSelinuxPermissive each
 * read a kernel interface and handle their own read errors, falling back to an empty list, 0 or
 * false, so scanDevice can call them in sequence. scanDevice seeds a twelve-entry map with safe
 * defaults and overwrites entries as each check fires. It adds a fixed weight for each positive
 * check, caps the total at 100 and maps it to a threat level. It sends a
 * DEVICE_INTEGRITY_COMPROMISED event when the capped score reaches 40, and it returns the map in
 * every case.
 */
package app.freeze;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import collections.CollectionConversions;
import collections.CollectionFactory;
import collections.EmptyLists;
import collections.MapFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import lang.BooleanUtils;
import lang.TypeCasts;

import text.StringUtils;
import text.CharsetConstants;

import math.MathUtils;

import core.EventField;

import util.AppUtils;

public abstract class DeviceIntegrityScanner {
    /**
     * Each mount line is lowercased before comparison, and only the first keyword in this list
     * order that the line contains is recorded for that line.
     */
    public static final List<String> suspiciousMountKeywords = CollectionFactory.listOf(new String[]{"magisk", "core/mirror", "core/img", "/data/adb", "/data/adb/ksu", "kernelsu", "apatch"});
    /**
     * scanDevice checks each path only with File.exists; one or more hits mark the device rooted
     * and add a single 85-point weight, however many paths exist.
     */
    public static final List<String> suBinaryPaths = CollectionFactory.listOf(new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su"});

    /**
     * Returns the keywords seen in /proc/mounts, at most one per line, with duplicates removed in
     * first-seen order; for example, lines matching magisk, /data/adb and magisk again give
     * [magisk, /data/adb]. A missing or unreadable file gives an empty list without logging.
     */
    public static final List scanMounts() {
        ArrayList results = new ArrayList();
        File file = new File("/proc/mounts");
        if (file.exists() && file.canRead()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                try {
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        String lowerLine = line.toLowerCase(Locale.ROOT);
                        Iterable keywords = suspiciousMountKeywords;
                        // The break keeps a line that contains several keywords from being counted
                        // more than once.
                        for (Object item : keywords) {
                            String keyword = (String) item;
                            if (StringUtils.contains(lowerLine, keyword, false)) {
                                results.add(keyword);
                                break;
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Closes the reader while keeping the original error, then rethrows it so the
                    // outer catch logs it.
                    AppUtils.closeFinally(reader, t);
                    throw t;
                }
                // Reached only on normal completion, because the failure path has already closed
                // the reader.
                reader.close();
            } catch (Exception e) {
                Log.w("DeviceIntegrityScanner", "Gagal membaca /proc/mounts: " + e.getMessage());
            }
            // After a read error, the keywords collected before it are still returned,
            // deduplicated.
            return new ArrayList(new LinkedHashSet(results));
        }
        return results;
    }

    /**
     * Tries two sources in order. If the enforce file reads exactly "0" after trimming, the method
     * returns true at once; any other outcome, including "1", a missing file or an error, falls
     * through to the getenforce command. Its trimmed output counts only if it equals "Permissive",
     * ignoring case. Any failure on the command path returns false.
     */
    public static final boolean isSelinuxPermissive() {
        try {
            File selinuxFile = new File("/sys/fs/selinux/enforce");
            if (selinuxFile.exists() && selinuxFile.canRead()) {
                InputStream inputStream = new FileInputStream(selinuxFile);
                Charset charset = CharsetConstants.DEFAULT_CHARSET;
                InputStreamReader reader = new InputStreamReader(inputStream, charset);
                String content;
                try {
                    content = AppUtils.readText(reader);
                } catch (Throwable t) {
                    AppUtils.closeFinally(reader, t);
                    throw t;
                }
                reader.close();
                // Only "0" ends the method here; an enforcing value does not return false early,
                // so the command is still run.
                if (BooleanUtils.areEqual(StringUtils.trim(content).toString(), "0")) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        try {
            // The command runs directly rather than through a shell, and its whole standard output
            // is read before the process is destroyed.
            Process process = Runtime.getRuntime().exec("getenforce");
            InputStream inputStream = process.getInputStream();
            Charset charset = CharsetConstants.DEFAULT_CHARSET;
            String content = AppUtils.readText(new BufferedReader(new InputStreamReader(inputStream, charset), 8192));
            // Ends the child and closes its streams.
            process.destroy();
            String statusStr = StringUtils.trim(content).toString();
            return statusStr != null ? statusStr.equalsIgnoreCase("Permissive") : false;
        } catch (Exception e2) {
            return false;
        }
    }

    /**
     * Returns the TracerPid field of /proc/self/status, which is nonzero while another process
     * traces this one. It returns 0 when the file is missing or unreadable, the field is absent,
     * the value does not parse, or the read fails.
     */
    public static final int getTracerPid() {
        File statusFile = new File("/proc/self/status");
        if (statusFile.exists() && statusFile.canRead()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(statusFile));
                int intValue = 0;
                try {
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        if (line.startsWith("TracerPid:")) {
                            String tracerField = StringUtils.removePrefix(line, "TracerPid:");
                            // For a line such as "TracerPid:\t1234", this leaves "1234".
                            String tracerStr = StringUtils.trim(tracerField).toString();
                            Integer tracerInt = null;
                            int length = tracerStr.length();
                            if (length != 0) {
                                char firstChar = tracerStr.charAt(0);
                                int index;
                                boolean negative;
                                int limit = -Integer.MAX_VALUE;
                                boolean valid = true;
                                // Any first character below '0' is treated as a sign. A lone sign
                                // or any other symbol is invalid and yields 0; '-' widens the
                                // lower limit to Integer.MIN_VALUE, and otherwise it stays at
                                // -Integer.MAX_VALUE.
                                if (firstChar < '0') {
                                    index = 1;
                                    negative = firstChar == '-';
                                    if (length == 1 || (firstChar != '+' && firstChar != '-')) {
                                        valid = false;
                                    } else if (negative) {
                                        limit = Integer.MIN_VALUE;
                                    }
                                } else {
                                    index = 0;
                                    negative = false;
                                }
                                if (valid) {
                                    // Digits accumulate as a negative value so Integer.MIN_VALUE fits without overflow
                                    int result = 0;
                                    // This is a first-pass threshold: the first time the result
                                    // drops below it, it is replaced by limit / 10 and checked
                                    // again, and a drop below that stops the parse as an overflow.
                                    int limitBeforeMul = -59652323;
                                    while (true) {
                                        if (index >= length) {
                                            // The result holds the negated value, so "1234"
                                            // accumulates to -1234 and is flipped back to 1234
                                            // unless a '-' was read.
                                            tracerInt = negative ? result : -result;
                                            break;
                                        }
                                        int digit = Character.digit(tracerStr.charAt(index), 10);
                                        // Any non-digit stops the parse and leaves tracerInt null,
                                        // so "12a" reports 0 rather than 12.
                                        if (digit < 0) {
                                            break;
                                        }
                                        if (result < limitBeforeMul) {
                                            if (limitBeforeMul != -59652323) {
                                                break;
                                            }
                                            limitBeforeMul = limit / 10;
                                            if (result < limitBeforeMul) {
                                                break;
                                            }
                                        }
                                        int multiplied = result * 10;
                                        // This stops the parse if subtracting the digit would pass
                                        // the limit. For "2147483648", multiplied is -2147483640
                                        // and limit + digit is -2147483639, so parsing stops and
                                        // the method reports 0.
                                        if (multiplied < limit + digit) {
                                            break;
                                        }
                                        result = multiplied - digit;
                                        index++;
                                    }
                                }
                            }
                            // The first TracerPid line ends the scan even when its value failed to
                            // parse.
                            intValue = tracerInt != null ? tracerInt.intValue() : 0;
                            break;
                        }
                    }
                } catch (Throwable t) {
                    AppUtils.closeFinally(reader, t);
                    throw t;
                }
                reader.close();
                return intValue;
            } catch (Exception e) {
                Log.w("DeviceIntegrityScanner", "Gagal membaca TracerPid: " + e.getMessage());
            }
        }
        return 0;
    }

    /**
     * Weights are 85 for suspicious mounts, 85 for su binaries, 90 for a tracer, 70 for permissive
     * SELinux, 25 for ADB and 40 for test-keys. Developer options are recorded but add nothing.
     * For example, ADB plus test-keys gives 65, which is WARNING and sends an event; ADB alone
     * gives 25, which is SAFE and sends nothing.
     */
    public static final LinkedHashMap scanDevice(Context context) {
        boolean hasTestKeys;
        EventField[] eventFieldArr = new EventField[12];
        eventFieldArr[0] = new EventField("is_device_rooted", false);
        eventFieldArr[1] = new EventField("is_debugger_attached", false);
        eventFieldArr[2] = new EventField("tracer_pid", 0);
        eventFieldArr[3] = new EventField("is_selinux_permissive", false);
        eventFieldArr[4] = new EventField("is_adb_enabled", false);
        eventFieldArr[5] = new EventField("is_developer_options_enabled", false);
        eventFieldArr[6] = new EventField("has_test_keys", false);
        eventFieldArr[7] = new EventField("suspicious_mounts_found", new ArrayList());
        eventFieldArr[8] = new EventField("detected_su_paths", new ArrayList());
        eventFieldArr[9] = new EventField("risk_score", 0);
        eventFieldArr[10] = new EventField("threat_level", "SAFE");
        eventFieldArr[11] = new EventField("findings", new ArrayList());
        // Filling every key with a default first means the returned map has all twelve keys even
        // if a later check throws, and its iteration order follows this array.
        LinkedHashMap map = new LinkedHashMap(MapFactory.mapCapacity(12));
        for (int i = 0; i < 12; i++) {
            EventField field = eventFieldArr[i];
            map.put(field.key, field.value);
        }
        Object findingsObj = map.get("findings");
        List findings = TypeCasts.asMutableList(findingsObj);
        int riskScore = 0;
        try {
            List mountsFound = scanMounts();
            if (!mountsFound.isEmpty()) {
                map.put("suspicious_mounts_found", mountsFound);
                map.put("is_device_rooted", true);
                // Mounts are checked first, so this assigns the weight directly instead of adding
                // it.
                riskScore = 0 + 85;
                findings.add("Terdeteksi mount filesystem root tersembunyi (" + String.join(", ", mountsFound) + ")");
            }
            ArrayList suFilesFound = new ArrayList();
            for (String supath : suBinaryPaths) {
                try {
                    if (new File(supath).exists()) {
                        suFilesFound.add(supath);
                    }
                } catch (Exception e) {
                }
            }
            if (!suFilesFound.isEmpty()) {
                map.put("detected_su_paths", suFilesFound);
                map.put("is_device_rooted", true);
                riskScore += 85;
                // Only the first path found goes into the message; the full list is stored under
                // detected_su_paths.
                findings.add("Terdeteksi binary su aktif: " + suFilesFound.get(0));
            }
            int tracerPid = getTracerPid();
            map.put("tracer_pid", Integer.valueOf(tracerPid));
            if (tracerPid > 0) {
                map.put("is_debugger_attached", true);
                riskScore += 90;
                findings.add("Proses EDR sedang di-trace/hook oleh debugger eksternal (PID: " + tracerPid + " - Frida/GDB)");
            }
            boolean isPermissive = isSelinuxPermissive();
            map.put("is_selinux_permissive", Boolean.valueOf(isPermissive));
            if (isPermissive) {
                riskScore += 70;
                findings.add("SELinux kernel berada dalam mode Permissive (Pertahanan isolasi OS nonaktif)");
            }
            boolean isAdb = false;
            try {
                // A missing setting reads as 0, and any exception leaves the flag false, so either
                // case counts as disabled.
                isAdb = Settings.Global.getInt(context.getContentResolver(), "adb_enabled", 0) == 1;
            } catch (Exception e2) {
            }
            map.put("is_adb_enabled", Boolean.valueOf(isAdb));
            if (isAdb) {
                riskScore += 25;
                findings.add("USB/Network ADB Debugging aktif pada perangkat");
            }
            boolean isDevOpts = false;
            try {
                isDevOpts = Settings.Global.getInt(context.getContentResolver(), "development_settings_enabled", 0) == 1;
            } catch (Exception e3) {
            }
            // Recorded in the map only; there is no score or finding for developer options.
            map.put("is_developer_options_enabled", Boolean.valueOf(isDevOpts));
            String tags = Build.TAGS;
            hasTestKeys = tags != null && StringUtils.contains(tags, "test-keys", false);
            map.put("has_test_keys", hasTestKeys);
            if (hasTestKeys) {
                riskScore += 40;
                findings.add("Firmware menggunakan build test-keys tidak resmi (Custom ROM / Unofficial image)");
            }
            // Capping keeps the score in 0 to 100; for example, mounts 85 + su 85 + tracer 90 =
            // 260 becomes 100.
            int finalScore = MathUtils.coerceAtMost(riskScore, 100);
            map.put("risk_score", Integer.valueOf(finalScore));
            // A score of 75 or more is CRITICAL, 40 to 74 is WARNING, and below 40 is SAFE.
            map.put("threat_level", finalScore >= 75 ? "CRITICAL" : finalScore >= 40 ? "WARNING" : "SAFE");
            Object threatLevel = map.get("threat_level");
            int size = findings.size();
            Log.i("DeviceIntegrityScanner", "Evaluasi Integritas Perangkat selesai. Skor: " + finalScore + " (" + threatLevel + "), Temuan: " + size);
        } catch (Exception e4) {
            Log.e("DeviceIntegrityScanner", "Gagal mengevaluasi integritas perangkat: " + e4.getMessage());
        }
        // The score is read back from the map rather than from the local variable, so the failure
        // path falls back to the stored default.
        Object riskScoreObj = map.get("risk_score");
        Integer score = riskScoreObj instanceof Integer ? (Integer) riskScoreObj : null;
        int riskScoreValue = score != null ? score.intValue() : 0;
        Object findingsValue = map.get("findings");
        List rawList = findingsValue instanceof List ? (List) findingsValue : null;
        Collection details;
        if (rawList != null) {
            // Each finding is converted with String.valueOf so the details can be joined as text.
            ArrayList stringList = new ArrayList(CollectionConversions.sizeOrDefault(rawList));
            for (Object item : rawList) {
                stringList.add(String.valueOf(item));
            }
            details = stringList;
        } else {
            details = EmptyLists.EMPTY;
        }
        // This matches the WARNING boundary, so only WARNING and CRITICAL results are reported.
        if (riskScoreValue >= 40) {
            // The threat name picks the first true flag in priority order: debugger, then root,
            // then SELinux, otherwise a generic configuration label. Details join the findings
            // with " | ", or use fixed text when there are none.
            AppUtils.sendEvent(MapFactory.mapOf(new EventField[]{
                    new EventField("event_type", "DEVICE_INTEGRITY_COMPROMISED"),
                    new EventField("risk_score", riskScoreValue),
                    new EventField("threat_name", BooleanUtils.areEqual(map.get("is_debugger_attached"), true) ? "Tampering.Debugger.HookDetected" :
                            BooleanUtils.areEqual(map.get("is_device_rooted"), true) ? "PrivilegeEscalation.RootDetected" :
                                    BooleanUtils.areEqual(map.get("is_selinux_permissive"), true) ? "Kernel.SELinuxPermissive" :
                                            "Device.InsecureConfiguration"),
                    new EventField("details", details.isEmpty() ? "Anomali integritas sistem terdeteksi" : String.join(" | ", details)),
                    new EventField("is_device_rooted", BooleanUtils.areEqual(map.get("is_device_rooted"), true)),
                    new EventField("is_debugger_attached", BooleanUtils.areEqual(map.get("is_debugger_attached"), true)),
                    new EventField("is_selinux_permissive", BooleanUtils.areEqual(map.get("is_selinux_permissive"), true)),
                    new EventField("is_adb_enabled", BooleanUtils.areEqual(map.get("is_adb_enabled"), true)),
                    new EventField("timestamp", Long.valueOf(System.currentTimeMillis()))}));
        }
        // The map is returned whether or not an event was sent, including the defaults-only map
        // after a failure.
        return map;
    }
}
