/*
 * Receives GCLeanplumAndroid's notice that the A/B test variable values were updated.
 */
package com.drarotra;

public interface GCLeanplumABTestAndroidCallback
{
	void on_variables_updated_event();
}
