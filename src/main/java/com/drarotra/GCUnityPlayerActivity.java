/*
 * Runs the Unity player activity and passes each lifecycle, intent, result, permission and
 * configuration callback to one GCActivityObjectHelper created in onCreate. Almost every override
 * calls the superclass first and the helper second, so the helper sees the event after Unity has
 * handled it. onSaveInstanceState is the one exception: the helper writes into the bundle before
 * the superclass saves. On each resume the activity also forces a full-screen layout with the
 * navigation bar hidden.
 */
package com.drarotra;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.unity3d.player.UnityPlayerActivity;

public class GCUnityPlayerActivity extends UnityPlayerActivity
{
  /**
   * Created once in onCreate and used by every later callback. If its construction or its onCreate
   * throws, the error is only logged and the activity carries on.
   */
  private GCActivityObjectHelper                              m_activity_helper;
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  { 
    super.onCreate(savedInstanceState);
    
    try
    {
      m_activity_helper = new GCActivityObjectHelper(this);
      m_activity_helper.onCreate(savedInstanceState);
    }
    catch(Exception e)
    {
      NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "Failed to create proxyHelper: " + e.getMessage());
    }
  }
  
  @Override
  protected void onNewIntent(Intent intent) 
  {
      super.onNewIntent(intent);
      m_activity_helper.onNewIntent(intent);
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    m_activity_helper.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
    m_activity_helper.onStart();
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    m_activity_helper.onStop();
  }

  @Override
  protected void onDestroy() 
  {
    super.onDestroy();
    m_activity_helper.onDestroy();
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    m_activity_helper.onRestart();
  }

  @Override public void onPause()
  {
    super.onPause();
    m_activity_helper.onPause();
  }

  @Override 
  public void onResume()
  {
    super.onResume();
    m_activity_helper.onResume();
    
    // When the activity has no window, the full-screen setup is skipped and the helper's resume
    // has still run.
    Window main_window = getWindow();
    if(main_window == null)
      return;
    
    View decor_view = main_window.getDecorView();
    // ORs the full-screen, hide-navigation and stable-layout flags into the current flags, so
    // flags that are already set stay. The flags are set again on every resume.
    decor_view.setSystemUiVisibility(decor_view.getSystemUiVisibility() 
    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN 
    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION 
    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE 
    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
    | View.SYSTEM_UI_FLAG_FULLSCREEN);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
    m_activity_helper.onBackPressed();
  }

  @Override public void onSaveInstanceState(Bundle outState) 
  {
      // The helper writes to outState before the superclass call, which reverses the order used
      // everywhere else in this class.
      m_activity_helper.onSaveInstanceState(outState);
      super.onSaveInstanceState(outState);
  }
  
  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) 
  {
      super.onRestoreInstanceState(savedInstanceState);
      m_activity_helper.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) 
  {
      super.onConfigurationChanged(newConfig);
      m_activity_helper.onConfigurationChanged(newConfig);
  }
  
  @Override	
  public void onRequestPermissionsResult(int requestCode, 
	String permissions[], int[] grantResults) 
  {
	super.onRequestPermissionsResult(requestCode, permissions,grantResults);
	m_activity_helper.onRequestPermissionsResult(requestCode,permissions,grantResults);
  }
}
