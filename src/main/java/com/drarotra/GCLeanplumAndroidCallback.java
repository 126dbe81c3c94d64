/*
 * Receives GCLeanplumAndroid's notice that the Leanplum start request has finished.
 */
package com.drarotra;

public interface GCLeanplumAndroidCallback
{
	void on_system_initialized_event();
}
