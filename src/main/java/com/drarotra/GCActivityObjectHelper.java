/*
 * Forwards activity lifecycle callbacks to helper classes that the app names in its manifest
 * meta-data. onCreate scans the application meta-data for entries whose String value equals
 * "UnityPlayerActivityProxy", ignoring case, loads each entry's key as a class name and stores the
 * class in m_proxy_classes. Each other lifecycle method looks up a public static method with the
 * same name and parameter types on every stored class and invokes it through reflection with a
 * null receiver. onCreate must run first, because it is the only place the list is filled; a
 * failure in one proxy is ignored and the remaining proxies are still called.
 */
package com.drarotra;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GCActivityObjectHelper
{
	/**
	 * Used only in onCreate, to reach the package manager and package name; the forwarding methods
	 * never touch it.
	 */
	private Activity m_context;
	private final String LOG_TAG = "DraroTra";

	/**
	 * Filled only by onCreate, in the order the classes are found, and read by every forwarding
	 * method. A second onCreate call appends the same classes again, so each would then be invoked
	 * twice per callback.
	 */
	private List<Class<?>> m_proxy_classes = new ArrayList<Class<?>>();

	public GCActivityObjectHelper(Activity context)
	{
		m_context = context;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		NativeLogger.log_raw("GCActivityObjectHelper: onCreate");
		try
		{
			// GET_META_DATA is what makes ai.metaData available. If the app declares no meta-data,
			// metaData is null and keySet throws; the NullPointerException handler below catches
			// it and the list stays empty.
			ApplicationInfo ai = m_context.getPackageManager().getApplicationInfo(
					m_context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle meta_data = ai.metaData;
			for(String key_name : meta_data.keySet())
			{
				try
				{
					Object value = meta_data.get(key_name);
					// Meta-data entries with integer, boolean or other non-String values are
					// skipped.
					if(!(value instanceof String))
					{
						continue;
					}
					if(((String)value).equalsIgnoreCase("UnityPlayerActivityProxy"))
					{
						try
						{
							// The key must be a fully qualified class name, e.g. an entry named
							// "com.example.MyProxy" with the value "UnityPlayerActivityProxy".
							Class proxy_class = Class.forName(key_name);
							m_proxy_classes.add(proxy_class);
							Log.i(LOG_TAG, "Found Activity proxy class: " + proxy_class);
						}
						catch(ClassNotFoundException e)
						{
							Log.e(LOG_TAG, "No proxy class found for " + key_name);
						}
					}
				}
				catch(Exception e)
				{
				}
			}
		}
		catch(PackageManager.NameNotFoundException e)
		{
			Log.i(LOG_TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
		}
		catch(NullPointerException e)
		{
			Log.e(LOG_TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
		}

		// Runs after the scan so that proxies found in this same call also receive onCreate.
		// getMethod finds only public methods, and invoke with a null receiver works only for
		// static ones; a missing or non-static method throws, and that exception is dropped.
		for(Class<?> proxy_class : m_proxy_classes)
		{
			try
			{
				java.lang.reflect.Method m = proxy_class.getMethod("onCreate", Bundle.class);
				m.invoke(null, savedInstanceState);
			}
			catch(Exception e)
			{	}
		}
	}

	public void onNewIntent(Intent intent)
	{
		for(Class<?> proxy_class : m_proxy_classes)
		{
			try
			{
				java.lang.reflect.Method m = proxy_class.getMethod("onNewIntent", Intent.class);
				m.invoke(null, intent);
			}
			catch(Exception e)
			{	}
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		for(Class<?> proxy_class : m_proxy_classes)
		{
			try
			{
				// Parameter types must match exactly: a proxy that declares Integer instead of int
				// is not found and is skipped.
				java.lang.reflect.Method method =
						proxy_class.getMethod("onActivityResult", int.class, int.class, Intent.class);
				method.invoke(null, requestCode, resultCode, data);
			}
			catch(Exception e)
			{	}
		}
	}

	public void onStart()
	{
		for(Class<?> proxy_class : m_proxy_classes)
		{
			try
			{
				java.lang.reflect.Method m = proxy_class.getMethod("onStart");
				m.invoke(null);
			}
			catch(Exception e)
			{	}
		}
	}

	public void onStop()
	{
		for(Class<?> proxy_class : m_proxy_classes)
		{
			try
			{
				java.lang.reflect.Method m = proxy_class.getMethod("onStop");
				m.invoke(null);
			}
			catch(Exception e)
			{	}
		}
	}

	public void onDestroy()
	{
		for(Class<?> proxy_class : m_proxy_classes)
		{
			try
			{
				java.lang.reflect.Method m = proxy_class.getMethod("onDestroy");

				m.invoke(null);
			}
			catch(Exception e)
			{	}
		}
	}

	public void onRestart()
	{
		for(Class<?> proxy_class : m_proxy_classes)
		{
			try
			{
				java.lang.reflect.Method m = proxy_class.getMethod("onRestart");
				m.invoke(null);
			}
			catch(Exception e)
			{	}
		}
	}

	public void onPause()
	{
		for(Class<?> proxy_class : m_proxy_classes)
		{
			try
			{
				java.lang.reflect.Method m = proxy_class.getMethod("onPause");
				m.invoke(null);
			}
			catch(Exception e)
			{	}
		}
	}

	public void onResume()
	{
		for(Class<?> proxy_class : m_proxy_classes)
		{
			try
			{
				java.lang.reflect.Method m = proxy_class.getMethod("onResume");
				m.invoke(null);
			}
			catch(Exception e)
			{	}
		}
	}

	public void onBackPressed()
	{
		for(Class<?> proxy_class : m_proxy_classes)
		{
			try
			{
				java.lang.reflect.Method m = proxy_class.getMethod("onBackPressed");
				m.invoke(null);
			}
			catch(Exception e)
			{	}
		}
	}

	public void onSaveInstanceState(Bundle outState)
	{
		for(Class<?> proxy_class : m_proxy_classes)
		{
			try
			{
				java.lang.reflect.Method m =
						proxy_class.getMethod("onSaveInstanceState", Bundle.class);
				m.invoke(null, outState);
			}
			catch(Exception e)
			{	}
		}
	}

	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		for(Class<?> proxy_class : m_proxy_classes)
		{
			try
			{
				java.lang.reflect.Method m =
						proxy_class.getMethod("onRestoreInstanceState", Bundle.class);
				m.invoke(null, savedInstanceState);
			}
			catch(Exception e)
			{	}
		}
	}

	public void onConfigurationChanged(Configuration newConfig)
	{
		for(Class<?> proxy_class : m_proxy_classes)
		{
			try
			{
				java.lang.reflect.Method m =
						proxy_class.getMethod("onConfigurationChanged", Configuration.class);
				m.invoke(null, newConfig);
			}
			catch(Exception e)
			{	}
		}
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		for(Class<?> proxy_class : m_proxy_classes)
		{
			try
			{
				// Only a proxy declaring exactly (int, String[], int[]) receives the permission
				// result.
				java.lang.reflect.Method m =
						proxy_class.getMethod("onRequestPermissionsResult",
								int.class, String[].class, int[].class);
				m.invoke(null, requestCode, permissions, grantResults);
			}
			catch(Exception e)
			{	}
		}
	}
}
