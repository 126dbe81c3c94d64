/*
 * Assigns each listed Android runtime permission a fixed int code and converts between the two
 * forms. The static block fills one map from code to permission string and a second map from
 * string back to code, and both are frozen. get_permission_id and get_request_code look up the two
 * maps and fall back to different sentinels when a key is absent.
 */
package com.drarotra;

import android.Manifest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AndroidDangerousPermissions
{
	/**
	 * get_request_code returns this for any string missing from the map. It lies outside the 0 to
	 * 25 range that the other codes use.
	 */
	public static final int UNKNOWN_PERMISSION = -1;

	// Dangerous Permissions group
	public static final int READ_CALENDAR = 0;
	/**
	 * The codes are the map keys, so each one must stay unique.
	 */
	public static final int WRITE_CALENDAR = 1;

	public static final int CAMERA = 2;

	public static final int READ_CONTACTS = 3;
	public static final int WRITE_CONTACTS = 4;
	public static final int GET_ACCOUNTS = 5;

	public static final int ACCESS_FINE_LOCATION = 6;
	public static final int ACCESS_COARSE_LOCATION = 7;

	public static final int RECORD_AUDIO = 8;

	public static final int READ_PHONE_STATE = 9;
	public static final int CALL_PHONE = 10;
	public static final int READ_CALL_LOG = 11;
	public static final int WRITE_CALL_LOG = 12;
	public static final int ADD_VOICEMAIL = 13;
	public static final int USE_SIP = 14;
	public static final int PROCESS_OUTGOING_CALLS = 15;

	public static final int BODY_SENSORS = 16;

	public static final int SEND_SMS = 17;
	public static final int RECEIVE_SMS = 18;
	public static final int READ_SMS = 19;
	public static final int RECEIVE_WAP_PUSH = 20;
	public static final int RECEIVE_MMS = 21;

	public static final int READ_EXTERNAL_STORAGE = 22;
	public static final int WRITE_EXTERNAL_STORAGE = 23;

	public static final int AD_TRACKING = 24;
	/**
	 * Manifest.permission.POST_NOTIFICATIONS is a compile-time String constant, so the value is
	 * copied into this class and can be read on any API level.
	 */
	public static final int POST_NOTIFICATIONS = 25;

	/**
	 * Filled with one entry per permission constant listed in the static block. Wrapped read-only,
	 * so a put call throws UnsupportedOperationException.
	 */
	public static final Map<Integer, String> REQUEST_CODE_TO_PERMISSION_ID_MAP;
	/**
	 * Mirrors REQUEST_CODE_TO_PERMISSION_ID_MAP. A new permission needs a constant plus an entry
	 * in both maps, or the two lookups will disagree.
	 */
	public static final Map<String, Integer> PERMISSION_ID_TO_REQUEST_CODE_MAP;

	// Static Initialisation
	static {
		// The builder map is local, so after wrapping nothing else holds a writable reference to
		// it.
		Map<Integer, String> requestCodeMap = new HashMap<>();
		requestCodeMap.put(READ_CALENDAR, Manifest.permission.READ_CALENDAR);
		requestCodeMap.put(WRITE_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		requestCodeMap.put(CAMERA, Manifest.permission.CAMERA);
		requestCodeMap.put(READ_CONTACTS, Manifest.permission.READ_CONTACTS);
		requestCodeMap.put(WRITE_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		requestCodeMap.put(GET_ACCOUNTS, Manifest.permission.GET_ACCOUNTS);
		requestCodeMap.put(ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		requestCodeMap.put(ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		requestCodeMap.put(RECORD_AUDIO, Manifest.permission.RECORD_AUDIO);
		requestCodeMap.put(READ_PHONE_STATE, Manifest.permission.READ_PHONE_STATE);
		requestCodeMap.put(CALL_PHONE, Manifest.permission.CALL_PHONE);
		requestCodeMap.put(READ_CALL_LOG, Manifest.permission.READ_CALL_LOG);
		requestCodeMap.put(WRITE_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
		requestCodeMap.put(ADD_VOICEMAIL, Manifest.permission.ADD_VOICEMAIL);
		requestCodeMap.put(USE_SIP, Manifest.permission.USE_SIP);
		requestCodeMap.put(PROCESS_OUTGOING_CALLS, Manifest.permission.PROCESS_OUTGOING_CALLS);
		requestCodeMap.put(BODY_SENSORS, Manifest.permission.BODY_SENSORS);
		requestCodeMap.put(SEND_SMS, Manifest.permission.SEND_SMS);
		requestCodeMap.put(RECEIVE_SMS, Manifest.permission.RECEIVE_SMS);
		requestCodeMap.put(READ_SMS, Manifest.permission.READ_SMS);
		requestCodeMap.put(RECEIVE_WAP_PUSH, Manifest.permission.RECEIVE_WAP_PUSH);
		requestCodeMap.put(RECEIVE_MMS, Manifest.permission.RECEIVE_MMS);
		requestCodeMap.put(READ_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		requestCodeMap.put(WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		requestCodeMap.put(POST_NOTIFICATIONS, Manifest.permission.POST_NOTIFICATIONS);
		REQUEST_CODE_TO_PERMISSION_ID_MAP = Collections.unmodifiableMap(requestCodeMap);

		// Built from the same pairs in reverse, so round trips hold, for example 2 to
		// android.permission.CAMERA and back to 2.
		Map<String, Integer> permissionIdMap = new HashMap<>();
		permissionIdMap.put(Manifest.permission.READ_CALENDAR, READ_CALENDAR);
		permissionIdMap.put(Manifest.permission.WRITE_CALENDAR, WRITE_CALENDAR);
		permissionIdMap.put(Manifest.permission.CAMERA, CAMERA);
		permissionIdMap.put(Manifest.permission.READ_CONTACTS, READ_CONTACTS);
		permissionIdMap.put(Manifest.permission.WRITE_CONTACTS, WRITE_CONTACTS);
		permissionIdMap.put(Manifest.permission.GET_ACCOUNTS, GET_ACCOUNTS);
		permissionIdMap.put(Manifest.permission.ACCESS_FINE_LOCATION, ACCESS_FINE_LOCATION);
		permissionIdMap.put(Manifest.permission.ACCESS_COARSE_LOCATION, ACCESS_COARSE_LOCATION);
		permissionIdMap.put(Manifest.permission.RECORD_AUDIO, RECORD_AUDIO);
		permissionIdMap.put(Manifest.permission.READ_PHONE_STATE, READ_PHONE_STATE);
		permissionIdMap.put(Manifest.permission.CALL_PHONE, CALL_PHONE);
		permissionIdMap.put(Manifest.permission.READ_CALL_LOG, READ_CALL_LOG);
		permissionIdMap.put(Manifest.permission.WRITE_CALL_LOG, WRITE_CALL_LOG);
		permissionIdMap.put(Manifest.permission.ADD_VOICEMAIL, ADD_VOICEMAIL);
		permissionIdMap.put(Manifest.permission.USE_SIP, USE_SIP);
		permissionIdMap.put(Manifest.permission.PROCESS_OUTGOING_CALLS, PROCESS_OUTGOING_CALLS);
		permissionIdMap.put(Manifest.permission.BODY_SENSORS, BODY_SENSORS);
		permissionIdMap.put(Manifest.permission.SEND_SMS, SEND_SMS);
		permissionIdMap.put(Manifest.permission.RECEIVE_SMS, RECEIVE_SMS);
		permissionIdMap.put(Manifest.permission.READ_SMS, READ_SMS);
		permissionIdMap.put(Manifest.permission.RECEIVE_WAP_PUSH, RECEIVE_WAP_PUSH);
		permissionIdMap.put(Manifest.permission.RECEIVE_MMS, RECEIVE_MMS);
		permissionIdMap.put(Manifest.permission.READ_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
		permissionIdMap.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
		permissionIdMap.put(Manifest.permission.POST_NOTIFICATIONS, POST_NOTIFICATIONS);
		PERMISSION_ID_TO_REQUEST_CODE_MAP = Collections.unmodifiableMap(permissionIdMap);
	}

	/**
	 * Looks up the code, for example 7 gives Manifest.permission.ACCESS_COARSE_LOCATION. A code
	 * without an entry, such as 99, returns the literal text UNKNOWN_PERMISSION, which is not a
	 * permission name.
	 */
	public static String get_permission_id(int request_code)
	{
		String permission_id = REQUEST_CODE_TO_PERMISSION_ID_MAP.get(request_code);

		return permission_id != null ? permission_id : "UNKNOWN_PERMISSION";
	}

	public static int get_request_code(String permission_id)
	{
		// A null argument is allowed, because HashMap accepts a null key and the lookup simply
		// finds nothing.
		Integer requestCode = PERMISSION_ID_TO_REQUEST_CODE_MAP.get(permission_id);

		// The null check comes before unboxing, which would otherwise throw. An unmatched string
		// gives UNKNOWN_PERMISSION, which is -1.
		return (requestCode != null) ? requestCode : UNKNOWN_PERMISSION;
	}
}
