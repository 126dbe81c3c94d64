/*
 * Decides whether QA automation logging is on, and writes automation-tagged messages when it is.
 * is_qatoolkit_available looks up the QA toolkit package through the player activity's
 * PackageManager. It compares the SHA-256 digest of the package's first signing certificate with a
 * stored fingerprint. is_enabled reads a JSON settings file on external storage only when that
 * check passes, and takes its AutomationEnabled boolean. Both results are cached in static flags
 * after the first call, so later changes to the package or the file go unseen until the process
 * restarts; log calls is_enabled on every use, so the first message triggers the whole chain.
 */
package com.drarotra;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GCAutomation {
    private static final String GC_AUTOMATION_TAG = "GCAutomation";

    private static final String QATOOLKIT_PACKAGE_NAME = "com.drarotra.qatoolkit";
    /**
     * Computed once when the class loads, from the external storage root; get_qatoolkit_path
     * returns it and the settings file sits inside it.
     */
    private static final String QATOOLKIT_PATH = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),
                                                          "QAToolkit").getAbsolutePath();

    private static final String QATOOLKIT_SETTINGS_PATH = new File(QATOOLKIT_PATH, "QAToolkit.settings")
            .getAbsolutePath();

    private static final String AUTOMATION_ENABLED_KEY = "AutomationEnabled";

    /**
     * The flag is set before the check runs, so the first result sticks for the life of the
     * process, including a false caused by there being no activity yet.
     */
    private static boolean s_have_checked_for_qatoolkit = false;
    private static boolean s_is_qatoolkit_available = false;

    /**
     * Same one-shot caching for is_enabled: once the settings have been parsed, the file is never
     * read again through is_enabled.
     */
    private static boolean s_is_automation_enabled = false;
    private static boolean s_has_automation_enabled_been_cached = false;

    /**
     * Expected SHA-256 digest of the toolkit's first signing certificate, compared byte by byte
     * with the digest computed at runtime.
     */
    private static final byte[] s_qatoolkit_sha256_fingerprint = new byte[]{
        (byte)0xCB, (byte)0x8A, (byte)0x18, (byte)0x92,
        (byte)0x08, (byte)0x48, (byte)0xBE, (byte)0xD1,
        (byte)0xA0, (byte)0x11, (byte)0x91, (byte)0x4A,
        (byte)0xA2, (byte)0x38, (byte)0x4F, (byte)0x0A,
        (byte)0xA7, (byte)0x48, (byte)0x34, (byte)0x39,
        (byte)0xAC, (byte)0x1B, (byte)0x26, (byte)0xA6,
        (byte)0x79, (byte)0xDD, (byte)0xB3, (byte)0xA8,
        (byte)0x9E, (byte)0x1D, (byte)0xDD, (byte)0xFA};

    /**
     * Returns true only when the package is installed and the digest of its first signature equals
     * the stored fingerprint. A missing package, an empty signature list, a missing algorithm, a
     * length difference or any differing byte all give false, each logged at DEBUG.
     */
    private static boolean does_qatoolkit_fingerprint_match() {
        Context context = NativeUtilities.get_activity();
        // Before the player activity can be had, the toolkit counts as absent.
        if (context == null) {
            return false;
        }

        PackageManager package_manager = context.getPackageManager();

        Signature[] signatures = null;
        try {
            // GET_SIGNATURES asks the package manager to fill package_info.signatures.
            PackageInfo package_info = package_manager.getPackageInfo(QATOOLKIT_PACKAGE_NAME,
                                                                      PackageManager.GET_SIGNATURES);

            signatures = package_info.signatures;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log(Logger.LOG_LEVEL.DEBUG, "GCAutomation: does_qatoolkit_fingerprint_match: NameNotFoundException");
            return false;
        }

        if (signatures.length == 0) {
            Logger.log(Logger.LOG_LEVEL.DEBUG, "GCAutomation: does_qatoolkit_fingerprint_match: no signatures found");
        } else {
            // Only the first signature is hashed; any further signing certificates are ignored.
            Signature signature = signatures[0];

            MessageDigest digest = null;
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                Logger.log(Logger.LOG_LEVEL.DEBUG, "GCAutomation: does_qatoolkit_fingerprint_match: NoSuchAlgorithmException");
                return false;
            }

            digest.update(signature.toByteArray());

            byte[] sha256_fingerprint = digest.digest();

            if (sha256_fingerprint.length == s_qatoolkit_sha256_fingerprint.length) {
                for (int i = 0; i < sha256_fingerprint.length; ++i) {
                    // Stops at the first differing byte and logs its index.
                    if (sha256_fingerprint[i] != s_qatoolkit_sha256_fingerprint[i]) {
                        Logger.log(Logger.LOG_LEVEL.DEBUG, "GCAutomation: does_qatoolkit_fingerprint_match: fingerprint mismatch at index " + i);
                        return false;
                    }
                }

                Logger.log(Logger.LOG_LEVEL.DEBUG, "GCAutomation: does_qatoolkit_fingerprint_match: fingerprints matched");
                return true;
            } else {
                Logger.log(Logger.LOG_LEVEL.DEBUG, "GCAutomation: does_qatoolkit_fingerprint_match: fingerprint lengths do not match");
            }
        }

        return false;
    }

    /**
     * Lazy check: the fingerprint comparison runs only on the first call, and every later call
     * returns the stored answer.
     */
    public static boolean is_qatoolkit_available() {
        if (!s_have_checked_for_qatoolkit) {
            s_have_checked_for_qatoolkit = true;

            s_is_qatoolkit_available = does_qatoolkit_fingerprint_match();
        }

        return s_is_qatoolkit_available;
    }

    public static String get_qatoolkit_path() {
        return QATOOLKIT_PATH;
    }

    /**
     * The first call parses the settings and logs the outcome once at VERBOSE; later calls return
     * the cached value.
     */
    public static boolean is_enabled() {
        if (s_has_automation_enabled_been_cached) {
            return s_is_automation_enabled;
        } else {
            s_has_automation_enabled_been_cached = true;
            s_is_automation_enabled = GCAutomation.parse_qatoolkit_settings();

            if (s_is_automation_enabled) {
                Logger.log_raw("Automation is enabled!", GC_AUTOMATION_TAG);
            } else {
                Logger.log_raw("Automation is NOT enabled!", GC_AUTOMATION_TAG);
            }

            return s_is_automation_enabled;
        }
    }

    /**
     * Joins every line of the settings file, each followed by the line separator, parses the
     * result as a JSON object and returns its AutomationEnabled value. It is false when the
     * toolkit check fails, the file can't be opened or read, the text isn't JSON, or the key is
     * missing or can't be read as a boolean. Unlike is_enabled it caches nothing, so a direct call
     * rereads the file.
     */
    public static boolean parse_qatoolkit_settings() {
        boolean automation_enabled = false;
        if (is_qatoolkit_available()) {
            Logger.log(Logger.LOG_LEVEL.DEBUG, "GCAutomation: Checking for QA Toolkit settings file at location " + QATOOLKIT_SETTINGS_PATH);
            BufferedReader buffered_reader = null;
            String content;
            try {
                buffered_reader = new BufferedReader(new FileReader(QATOOLKIT_SETTINGS_PATH));

                StringBuilder sb = new StringBuilder();
                String line = buffered_reader.readLine();

                while (line != null) {
                    sb.append(line);
                    sb.append(System.lineSeparator());
                    line = buffered_reader.readLine();
                }
                content = sb.toString();
            } catch (Exception e) {
                // Any failure to open or read the file, a missing file included, ends with false.
                return false;
            } finally {
                try {
                    // If the reader never opened, this call on null throws, and that exception is
                    // swallowed along with any close error.
                    buffered_reader.close();
                } catch (Exception e) {
                }
            }

            JSONObject json = null;
            try {
                json = new JSONObject(content);
                // For example, a file holding {"AutomationEnabled": true} yields true.
                automation_enabled = json.getBoolean(AUTOMATION_ENABLED_KEY);
            } catch (JSONException e) {
            }
        }
        return automation_enabled;
    }

    public static void log(String automation_tagged_message) {
        log(automation_tagged_message, null);
    }

    /**
     * Logs nothing unless automation is enabled. A non-null map is appended as JSON after an
     * equals sign: message "level_start" with a map of id to 3 logs level_start={"id":3}. Output
     * goes through log_raw at VERBOSE under the GCAutomation tag, which ignores the Logger level.
     */
    public static void log(String automation_tagged_message,
                           Map<String, ?> additional_data) {
        if (is_enabled()) {
            if (additional_data != null) {
                JSONObject json_data = new JSONObject(additional_data);
                automation_tagged_message = automation_tagged_message + "=" + json_data.toString();
            }


            Logger.log_raw(automation_tagged_message, GC_AUTOMATION_TAG);
        }
    }
}
