package com.drarotra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import androidx.core.text.HtmlCompat;

import com.google.gson.Gson;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers over the activity returned by NativeUtilities.get_activity(); most methods assume
 * that activity is non-null and only some catch the failure.
 */
public class DeviceUtilities
{
    // This is the suffix appended to the package name for player prefs
    private static final String UNITY_PLAYERPREFS_FILENAME_SUFFIX = ".v2.playerprefs";

	public static void simulate_back_button()
	{
		Instrumentation instrumentation = new Instrumentation();
		instrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
	}
	
	static public String get_internal_storage_path()
	{
		// Starts empty so any failure returns "" rather than null; callers must treat "" as "path
		// unavailable".
		String path = "";
		try {
			Activity activity = NativeUtilities.get_activity();
			path = activity.getFilesDir().getAbsolutePath();
		} catch (Exception e) { 
			NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "DeviceUtilities: Could not get internal storage path!"); 
		}
		
		return path;
	}

	static public String get_external_storage_path()
	{
		String path = "";
		try {
			Activity activity = NativeUtilities.get_activity();
			String externalDir = null; // null is okay here, returns the root external directory for this app
			// getExternalFilesDir may return null when storage is unavailable, which throws here
			// and leaves path as "".
			path = activity.getExternalFilesDir(externalDir).getAbsolutePath();
		} catch (Exception e) { NativeLogger.log(NativeLogger.LOG_LEVEL.WARNING, "DeviceUtilities: Could not get external storage path"); }

		return path;
	}

	static public DisplayMetrics get_display_resolution() 
	{
		Activity activity = NativeUtilities.get_activity();
		return activity.getResources().getDisplayMetrics();
	}

	//====================================================================================== convert_pixel_to_dip
	static public int convert_pixel_to_dip(int pixels)
	{
		DisplayMetrics metrics = get_display_resolution();
		return (int) (pixels / metrics.density);
	}

	//====================================================================================== copy_internal_files_to_external_storage
	/**
	 * inPath is the relative path from the app's data directory
	 * outPath is the name of the folder in the external storage
	 */
	static public void copy_internal_files_to_external_storage(String inPath, String outPath)
	{
		if (!is_external_storage_writeable())
		{
			NativeLogger.log(NativeLogger.LOG_LEVEL.WARNING, "DeviceUtilities: External storage not available for writing!");
			return;
		}

		Activity activity = NativeUtilities.get_activity();
		// The leading slash lets inPath be appended to the data directory's parent; an empty
		// inPath copies the whole app data directory.
		inPath = TextUtils.isEmpty(inPath) ? "" : "/" + inPath;
		outPath = TextUtils.isEmpty(outPath) ? "internal_copy" : outPath;

		// getFilesDir().getParent() is the app data root, so inPath is relative to that root, not
		// to files/.
		java.io.File dataDirectory = new java.io.File(activity.getFilesDir().getParent() + inPath);
		// Also creates the named folder under the app's external files directory when it can; null
		// means storage could not be reached.
		java.io.File externalStorage = activity.getExternalFilesDir(outPath);

		if (!dataDirectory.exists() || !dataDirectory.isDirectory())
		{
			NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "DeviceUtilities: Failed to get internal storage path: " + dataDirectory.getAbsolutePath());
			return;
		}

		if (externalStorage == null)
		{
			NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "DeviceUtilities: Failed to get external storage path!");
			return;
		}

		copy_files(dataDirectory, externalStorage);
	}

	/**
	 * Recursive copy: a file is copied byte for byte over dst, a directory is mirrored and each
	 * child copied into it.
	 */
	private static void copy_files(java.io.File src, java.io.File dst)
	{
		if (src == null || dst == null) return;

		if (!src.exists())
		{
			NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "DeviceUtilities: copy_file: src does not exist: " + src.getAbsolutePath());
			return;
		}

		if (!src.isDirectory())
		{
			// Both streams close even when the copy fails partway; dst is then left partly written.
			try (java.io.InputStream in = new java.io.FileInputStream(src);
				java.io.OutputStream out = new java.io.FileOutputStream(dst))
			{
				byte[] buffer = new byte[4096];
				int read;

				// read returns -1 at end of stream; the loop stops on 0 as well.
				while ((read = in.read(buffer)) > 0)
					out.write(buffer, 0, read);
			}
			catch (Exception e)
			{
				NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "DeviceUtilities: Failed to copy file: " + e.getMessage());
			}
		}
		else
		{
			if (!dst.exists())
			{
				// mkdir creates only the last level; the parent must already exist, which the
				// recursion ensures by making parents first.
				if (!dst.mkdir())
				{
					NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "DeviceUtilities: Failed to make directory: " + dst.getAbsolutePath());
					return;
				}
			}

			// list() returns null when the directory cannot be read, and the loop would then
			// throw.
			String[] filenames = src.list();
			for (String f : filenames)
					copy_files(new java.io.File(src, f), new java.io.File(dst, f));
		}
	}

	/**
	 * Check to see if the external storage is writeable.
	 * If this returns `true`, it may still be full or have other issues.
	 */
	public static boolean is_external_storage_writeable()
	{
		// Only fully mounted read-write storage counts; read-only media is reported as not
		// writeable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Returns the remaining space available at this path.
	 * If the path cannot be queried, `0` is returned and a debug log is produced.
	 * @param path Absolute path.
	 * @return Remaining space (bytes).
	 */
	public static long get_available_space_in_bytes(String path)
	{
		try {
			StatFs stats = new StatFs(path);
			return stats.getAvailableBytes();
		} catch (Exception e) {
			NativeLogger.log(NativeLogger.LOG_LEVEL.DEBUG, "DeviceUtilities: get_available_space_in_bytes: Encountered exception making new StatFs: "+ e.getMessage());
			// 0 both for a failed query and for a truly full volume, so callers cannot tell them
			// apart.
			return 0;
		}
	}

	/**
	 * Returns the total space available at this path.
	 * If the path cannot be queried, `0` is returned and a debug log is produced.
	 * @param path Absolute path.
	 * @return Total space (bytes).
	 */
	public static long get_total_space_in_bytes(String path)
	{
		try {
			StatFs stats = new StatFs(path);
			return stats.getTotalBytes();
		} catch (Exception e) {
			NativeLogger.log(NativeLogger.LOG_LEVEL.DEBUG, "DeviceUtilities: get_total_space_in_bytes: Encountered exception making new StatFs: "+ e.getMessage());
			return 0;
		}
	}

	/**
	 * Check to see if there is enough space to write a certain number of bytes to the provided path.
	 * @param path Absolute path.
	 * @param bytes Number of bytes.
	 * @return `true` if there is enough space available.
	 */
	public static boolean is_enough_space_available(String path, long bytes)
	{
		// Strictly greater, so exactly bytes remaining counts as not enough; a failed query always
		// gives false.
		return get_available_space_in_bytes(path) > bytes;
	}

	public static final String NETWORK_TYPE_INVALID = "Invalid";
	public static final String NETWORK_TYPE_MOBILE = "Mobile";
	public static final String NETWORK_TYPE_NON_MOBILE = "NonMobile";

	/**
	 * Classifies by metering, not radio type: a metered Wi-Fi hotspot reports Mobile.
	 * NETWORK_TYPE_INVALID is never returned here.
	 */
	public static String get_current_network_type()
	{
		ConnectivityManager connManager = 
				(ConnectivityManager)NativeUtilities.get_activity().getSystemService(Activity.CONNECTIVITY_SERVICE);

		/**
		 * Get the metered status of the connection.
		 * A connection is reported as metered if the user could be charged for data usage.
		 */
		if (connManager.isActiveNetworkMetered())
			return NETWORK_TYPE_MOBILE;
		else
			return NETWORK_TYPE_NON_MOBILE;
	}

	public static void show_generic_dialog_activity(int requestCode, String title, String message, String positiveButtonText, String negativeButtonText)
	{
		show_generic_dialog_activity(requestCode, title, message, positiveButtonText, negativeButtonText, false);
	}

	/**
	 * Shows a non-cancelable dialog whose button clicks report requestCode back through
	 * send_message; dismissal other than by a button is never reported.
	 */
	public static void show_generic_dialog_activity(
			final int requestCode, String title, String message, String positiveButtonText,
			String negativeButtonText, boolean isHTML)
	{
		Activity activity = NativeUtilities.get_activity();
		
		// Do not attempt to alert the user if activity is null
		if (activity == null) return;

		// Default text for the confirm / positive button
		if (TextUtils.isEmpty(positiveButtonText)) positiveButtonText = "OK";

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

		// Set title, message, uncancelable
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(message);
		// Without this, back or an outside tap would close the dialog and neither callback would
		// fire.
		alertDialogBuilder.setCancelable(false);

		// Set the positive button
		alertDialogBuilder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				NativeUtilities.send_message("onGenericDialogButtonClickedPositive", String.valueOf(requestCode));
			}
		});

		// Set the negative button if it has text
		if (!TextUtils.isEmpty(negativeButtonText))
		{
			// Check for HTML format (l10n support for bold, etc)
			if (isHTML)
			{
				// negativeButtonText is wrapped in bold before HTML parsing, so it may itself hold
				// markup.
				alertDialogBuilder.setNegativeButton(HtmlCompat.fromHtml("<b>" + negativeButtonText + "</b>", HtmlCompat.FROM_HTML_MODE_LEGACY), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						NativeUtilities.send_message("onGenericDialogButtonClickedNegative", String.valueOf(requestCode));
					}
				});
			}
			else // Regular text
			{
				alertDialogBuilder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						NativeUtilities.send_message("onGenericDialogButtonClickedNegative", String.valueOf(requestCode));
					}
				});
			}
		}

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}
	
	/**
	 * Returns the Unity PlayerPrefs as JSON, each key mapped to {"type","value"}, or "" when there
	 * are none.
	 */
	public static String get_player_prefs_and_metadata()
	{
		Context context = NativeUtilities.get_activity().getApplicationContext();

		// This name matches the UnityEngine.PlayerPrefs file name.
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + UNITY_PLAYERPREFS_FILENAME_SUFFIX, Context.MODE_PRIVATE);
		Map<String, ?> entries = prefs.getAll();
		if (entries.size() == 0)
			return ""; // If there's no prefs saved, return immediately.
		
		NativeLogger.log(NativeLogger.LOG_LEVEL.DEBUG, "DeviceUtilities: get_player_prefs_and_metadata: Found  " + entries.size() + " prefs in PlayerPrefs.");

		// Map the entries from PlayerPrefs to include metadata about their original types.
		Map<String, Map<String, String>> unityEntries = new HashMap<String, Map<String, String>>();
		
		for (Map.Entry<String, ?> entry : entries.entrySet())
		{
			String key;

			try {
				// Unity stores keys URL-encoded; a key that fails to decode is dropped, not
				// returned raw.
				key = URLDecoder.decode(entry.getKey(), "UTF-8");
			} catch (Exception e) { 
				NativeLogger.log(NativeLogger.LOG_LEVEL.DEBUG, "DeviceUtilities: get_player_prefs_and_metadata: Failed to decode Key: " +  " with exception " + e); 
				continue; 
			}

			Map<String, String> keyMetadata = new HashMap<String, String>();
			Object o = entry.getValue();
			if (o instanceof String) {
				keyMetadata.put("type", "string");
			} else if (o instanceof Integer) {
				keyMetadata.put("type", "int");
			} else if (o instanceof Float) {
				keyMetadata.put("type", "float");
			} else {
				// Unexpected type in value, skip this one.
				NativeLogger.log(NativeLogger.LOG_LEVEL.DEBUG, "DeviceUtilities: get_player_prefs_and_metadata: Detected "
						+ "a value that wasn't a string, int, or float!"
						+ " Key: " + key);
				continue; 
			}
			// Floats go through toString, e.g. 0.5f becomes "0.5"; the "type" field lets the
			// receiver parse it back.
			keyMetadata.put("value", entry.getValue().toString());

			// Two raw keys that decode to the same text collide, and the later iteration entry
			// wins.
			unityEntries.put(key, keyMetadata);
		}

		Gson gson = new Gson();
		return gson.toJson(unityEntries);
	}
	
	/**
	 * Returns the user's media output volume as a percentage (0.0f to 1.0f).
	 * @return Media output volume as a percentage, or -1.0f if an error occurred.
	 */
	public static float get_media_volume_percentage() {
		Activity activity = NativeUtilities.get_activity();
		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager == null) {
			return -1.0f;
		} 

		// Use the `STREAM_MUSIC` stream to get media output volume
		int streamType = AudioManager.STREAM_MUSIC;
		int streamVolume = audioManager.getStreamVolume(streamType);

		// Normalize volume percentage to return 0.0f-1.0f
		int minVolume = 0; // Default to 0 for Android API level < 28.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			minVolume = audioManager.getStreamMinVolume(streamType); // Android API level 28 and up
		}
		int maxVolume = audioManager.getStreamMaxVolume(streamType);
		// Maps the volume onto 0..1 using the stream's own range: volume 5 with min 0 and max 15
		// gives 0.333.
		float percentageAsFraction = (streamVolume - minVolume) / (float)(maxVolume - minVolume);
		return percentageAsFraction;
	}
}
