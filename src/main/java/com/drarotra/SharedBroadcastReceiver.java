/*
 * Acts as one broadcast receiver that fans each intent out to other receivers listed in the app's
 * manifest meta-data. On the first broadcast, it instantiates by reflection each class whose
 * meta-data value equals the intent's action, ignoring case. Every broadcast, including that first
 * one, is then passed to each loaded receiver in turn.
 */
package com.drarotra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class SharedBroadcastReceiver extends BroadcastReceiver
{ 
  /**
   * Filled once per instance; receivers are chosen by the action of the first intent only, and
   * later intents with other actions go to the same list.
   */
  protected List<BroadcastReceiver> m_receivers = new ArrayList<BroadcastReceiver>();
  protected boolean m_initialized = false;

  public SharedBroadcastReceiver()
  {      
  }
  
  public void onReceive(Context context, Intent intent)
  {
    if(!m_initialized)
    {
      load_receivers(context, intent);
    }

    for(BroadcastReceiver receiver : m_receivers)
    {
      receiver.onReceive(context, intent);
    }
  }
  
  protected void load_receivers(Context context, Intent intent)
  {
    try
    {
      ApplicationInfo app_info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      Bundle data = app_info.metaData;
      
      if(data == null)
      {
        // Returns without setting m_initialized, so loading is tried again on the next broadcast.
        return;
      }
      
      BroadcastReceiver receiver;
      String action = intent.getAction();
      // Meta-data keys are receiver class names, values the action they handle
      for(String key:data.keySet())
      {
        Object object = data.get(key);
        
        try
        {
          if(object instanceof String && ((String)object).equalsIgnoreCase(action))
          {
            // Needs a public no-argument constructor; a failure is logged and only that entry is
            // skipped.
            receiver = (BroadcastReceiver)Class.forName(key).getConstructor().newInstance();
            if(receiver == null)
            {
              continue;
            }
            
            m_receivers.add(receiver);
          }
        }
        catch(ClassNotFoundException e)
        {
          NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "SharedBroadcastReceiver: Failed to load class with name: " + key);
        }
        catch(Exception e)
        {
          NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "SharedBroadcastReceiver: Unknown exception thrown: " + e.getMessage());
        }
      }
    }
    catch(PackageManager.NameNotFoundException e)
    {
      NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "SharedBroadcastReceiver: Failed to load meta-data, name not found: " + e.getMessage());
      return;
    }

    // Reached once every entry has been tried, even when none loaded, so an empty list is not
    // reloaded.
    m_initialized = true;
  }
}
