/*
 * Supplies identifiers: the advertising id from the Google Play services listener, a hashed vendor
 * id, and an MD5-hashed device identifier. The device identifier is built from the ANDROID_ID,
 * falls back to the Wi-Fi MAC address, and then falls back to a fixed constant.
 */
package com.drarotra;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.util.Locale;

public class GCUserIDs
{
  static public String get_advertiser_id()
  {
    return GooglePlayServicesActivityListener.get_google_advertising_id();
  }
  
  static public String get_vendor_id()
  {
    Context context = NativeUtilities.get_activity();
    if (context == null)
      return "";
    // The vendor id is an MD5 of "gc_" plus the lower-cased ANDROID_ID. It returns "" when there
    // is no activity or no ANDROID_ID.
    String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    if (android_id == null)
      return "";
    return NativeUtilities.md5_hash("gc_" + android_id.toLowerCase(Locale.ROOT));
  }
  
  static public String get_android_id(Context context)
  {
    String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    if(android_id == null)
      return null;
    android_id = android_id.toLowerCase(Locale.ROOT);
    // Returns null for a missing id, for an id of 14 characters or fewer after lower-casing, and
    // for the one listed value, so the caller moves on to its fallback.
    if(android_id.length() <= 14 || android_id.equals("9774d56d682e549c"))
      return null;
    return android_id;
  }
  
  static public String get_wifi_mac_address(Context context)
  {
    // Without ACCESS_WIFI_STATE it returns null at once. Any exception from the Wi-Fi service,
    // such as a null manager or null connection info, is logged and also gives null.
    if (!GCDevicePermissions.is_permission_granted(Manifest.permission.ACCESS_WIFI_STATE))
    {
      NativeLogger.log(NativeLogger.LOG_LEVEL.DEBUG, "DeviceUtilities: get_wifi_mac_address: ACCESS_WIFI_STATE permission denied!");
      return null;
    }
      
    try 
    {
      WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
      
      WifiInfo wInfo = wifiManager.getConnectionInfo();
      String mac_address = wInfo.getMacAddress();
      
      if (mac_address != null)
        return mac_address;
    } 
    catch (Exception e) 
    {
      NativeLogger.log(NativeLogger.LOG_LEVEL.DEBUG, "DeviceUtilities: get_wifi_mac_address: Encountered exception: " + e.getMessage());
    }
    
    return null;
  }
  
  static public String system_info_device_unique_identifier()
  {
    Activity activity = NativeUtilities.get_activity();
    String android_id = GCUserIDs.get_android_id(activity);
    if (android_id == null)
      android_id = GCUserIDs.get_wifi_mac_address(activity);
    // When neither id is available the constant is hashed instead, so every such device ends up
    // with the same identifier.
    if (android_id == null)
      android_id = "00000000000000000000000000000000";
    return NativeUtilities.md5_hash(android_id);
  }
}
