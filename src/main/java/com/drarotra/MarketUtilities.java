/*
 * Opens store pages, launches other installed apps and checks whether a package is installed, all
 * through the current activity's context.
 */
package com.drarotra;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public class MarketUtilities
{
  static public void open_market(String app_package_name)
  {
    Intent intent = new Intent();
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.setAction(Intent.ACTION_VIEW);
    
    Activity activity = NativeUtilities.get_activity();
    try 
    {
      // Tries the market scheme first. If no app handles it, the same details page is opened as a
      // web address, and a second failure is not caught.
      intent.setData(Uri.parse("market://details?id=" + app_package_name));
	  activity.startActivity(intent); 
    } 
    catch (ActivityNotFoundException anfe) 
    {
      intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + app_package_name));
	  activity.startActivity(intent); 
    }
  }
  
  static public void launch_application(String app_package_name, boolean use_market_as_backup)
  {
	Context context = NativeUtilities.get_activity();
	PackageManager pm = context.getPackageManager();
	// getLaunchIntentForPackage gives null when the package is absent or has no launcher activity.
	// In that case the store page opens only if use_market_as_backup is set.
	Intent launchIntent = pm.getLaunchIntentForPackage(app_package_name);
	if (launchIntent != null) 
	{
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(launchIntent);
    }
	else if(use_market_as_backup)
	{
	  open_market(app_package_name);
	}
  }
  
  static public boolean is_application_installed(String app_package_name)
  {
	Context context = NativeUtilities.get_activity();
	PackageManager pm = context.getPackageManager();
	boolean app_installed = false;
	try 
	{
	  // getPackageInfo throws NameNotFoundException for an unknown package; the exception is
	  // swallowed and the method returns false.
	  PackageInfo info = pm.getPackageInfo(app_package_name, 0);
	  if(info != null)
	    app_installed = true;
	} 
	catch (PackageManager.NameNotFoundException e) 
	{
	}
	return app_installed;
  }
  
}
