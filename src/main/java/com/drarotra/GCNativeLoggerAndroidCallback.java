/*
 * Callback interface that receives one string of native error log data.
 */
package com.drarotra;

public interface GCNativeLoggerAndroidCallback
{
	void native_logic_error_log_callback( String data );
}
