/*
 * Checks whether the QA toolkit app is installed and signed with a known certificate, and passes
 * log lines to it only when it is. The Unity player's current activity is found by reflection and
 * cached, and its package manager supplies the toolkit's signatures and version name. The SHA-256
 * digest of the first signature is compared byte by byte with a fixed fingerprint. The yes/no
 * result is worked out once and kept in static fields, so the first availability query or log call
 * triggers the check and every later call reuses it.
 */
package com.drarotra;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.json.JSONObject;

public class QAToolkitBridge
{
  private static final String PLAYER_CLASS_NAME = "com.unity3d.player.UnityPlayer";
  public static final String QA_TOOLKIT_PACKAGE_NAME = "com.drarotra.qatoolkit";
  public static final String QA_TOOLKIT_TAG = "QAToolkit";

  /**
   * Both are filled lazily by their getters and stay null while lookup fails, so a failed lookup
   * is tried again on the next call.
   */
  private static Activity s_activity;
  private static Class<?> s_unity_player_class;

  private static boolean s_has_qa_toolkit_options_enabled_been_cached;
  /**
   * Set before the check runs, so a false result from an early call, such as one made before the
   * player activity exists, is kept for the rest of the process.
   */
  private static boolean s_have_checked_for_qa_toolkit;
  private static boolean s_is_qa_toolkit_available;
  /**
   * Stays "0.00" until the toolkit package is found; it is set even when the signature later fails
   * to match.
   */
  private static String  s_qa_toolkit_version_name = "0.00";

  /**
   * Reads the static field currentActivity of the player class by reflection; the null passed
   * through get is ignored for static fields. Returns null and logs if the class or field can't be
   * had.
   */
  public static Activity get_activity()
  {
    if(s_activity == null)
    {
      try
      {
        Class player_class = get_player_class();
        s_activity = (Activity)player_class.getField("currentActivity").get(player_class);
      }
      catch(Exception e)
      {
        NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "QAToolkitBridge: get_activity: Error getting currentActivity: " + e.getMessage());
      }
    }

    return s_activity;
  }

  private static Class<?> get_player_class()
  {
    if(s_unity_player_class == null)
    {
      try
      {
        s_unity_player_class = Class.forName(PLAYER_CLASS_NAME);
      }
      catch(ClassNotFoundException e)
      {
        NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "QAToolkitBridge: get_player_class: Error getting player class: " + e.getMessage());
      }
    }

    return s_unity_player_class;
  }

  // SHA-256 fingerprint of the QA Toolkit signing certificate
  private static final byte[] s_qatoolkit_sha256_fingerprint = {(byte)0xCB, (byte)0x8A, 0x18, (byte)0x92, 0x08, 0x48, (byte)0xBE, (byte)0xD1,
                                                                (byte)0xA0, 0x11,  (byte)0x91, 0x4A, (byte)0xA2, 0x38, 0x4F, 0x0A,
                                                                (byte)0xA7, 0x48,  0x34, 0x39, (byte)0xAC, 0x1B, 0x26, (byte)0xA6,
                                                                0x79, (byte)0xDD, (byte)0xB3, (byte)0xA8, (byte)0x9E, 0x1D, (byte)0xDD, (byte)0xFA };

  /**
   * Each failure path logs at debug level and returns false, so an absent, unsigned or differently
   * signed toolkit all look the same to callers.
   */
  private static boolean does_qatoolkit_fingerprint_match()
  {
    // Before the player activity can be had, the toolkit counts as absent.
    Activity activity = get_activity();
    if(activity == null)
    {
      return false;
    }
    PackageManager pm = activity.getPackageManager();
    PackageInfo package_info;
    Signature[] sigs;
    try
    {
      // The first lookup asks for signatures only; the second, with no flags, is used just to read
      // versionName.
      package_info = pm.getPackageInfo(QA_TOOLKIT_PACKAGE_NAME, PackageManager.GET_SIGNATURES);
      sigs = package_info.signatures;
      package_info = pm.getPackageInfo(QA_TOOLKIT_PACKAGE_NAME, 0);
      s_qa_toolkit_version_name = package_info.versionName;
    }
    catch(PackageManager.NameNotFoundException e)
    {
      NativeLogger.log(NativeLogger.LOG_LEVEL.DEBUG, QA_TOOLKIT_TAG + ": does_qatoolkit_fingerprint_match: NameNotFoundException");
      return false;
    }

    if(sigs.length == 0)
    {
      NativeLogger.log(NativeLogger.LOG_LEVEL.DEBUG, QA_TOOLKIT_TAG + ": does_qatoolkit_fingerprint_match: no signatures found");
      return false;
    }

    // Only the first signature is hashed, so an app with several signers matches on its first one
    // alone.
    Signature sig = sigs[0];
    MessageDigest md;
    try
    {
      md = MessageDigest.getInstance("SHA-256");
    }
    catch(NoSuchAlgorithmException e)
    {
      NativeLogger.log(NativeLogger.LOG_LEVEL.DEBUG, QA_TOOLKIT_TAG + ": does_qatoolkit_fingerprint_match: NoSuchAlgorithmException");
      return false;
    }

    md.update(sig.toByteArray());

    byte[] cur_bytes = md.digest();
    // A SHA-256 digest is 32 bytes, the same length as the stored fingerprint, so this branch is
    // reached only if the digest length differs.
    if(cur_bytes.length != s_qatoolkit_sha256_fingerprint.length)
    {
      NativeLogger.log(NativeLogger.LOG_LEVEL.DEBUG, QA_TOOLKIT_TAG + ": does_qatoolkit_fingerprint_match: fingerprint lengths do not match");
      return false;
    }

    for(int i = 0; i < cur_bytes.length; i++)
    {
      if(cur_bytes[i] != s_qatoolkit_sha256_fingerprint[i])
      {
        NativeLogger.log(NativeLogger.LOG_LEVEL.DEBUG, QA_TOOLKIT_TAG + ": does_qatoolkit_fingerprint_match: fingerprint mismatch at index " + i);
        return false;
      }
    }

    NativeLogger.log(NativeLogger.LOG_LEVEL.DEBUG, QA_TOOLKIT_TAG + ": does_qatoolkit_fingerprint_match: fingerprints matched");
    return true;
  }

  public static boolean is_qatoolkit_available()
  {
    if(!s_have_checked_for_qa_toolkit)
    {
      s_have_checked_for_qa_toolkit = true;
      s_is_qa_toolkit_available = does_qatoolkit_fingerprint_match();
    }

    return s_is_qa_toolkit_available;
  }

  public static String get_qatoolkit_version_name()
  {
    return s_qa_toolkit_version_name;
  }

  public static void log(String message)
  {
    log(message, null);
  }

  /**
   * Messages are dropped without a trace when the toolkit is not available. With data, the map is
   * appended as JSON after "=", so "level_start" with {level: 3} is sent as
   * level_start={"level":3}.
   */
  public static void log(String message, Map<String,?> data)
  {
    if(!is_qatoolkit_available())
    {
      return;
    }

    String data_message = message;
    if(data != null)
    {
      JSONObject json_data = new JSONObject(data);
      data_message += "=" + json_data.toString();
    }
    NativeLogger.log_raw(data_message, QA_TOOLKIT_TAG);
  }
}
