/*
 * Receives GCNetworkState's result, which is true when any network is validated.
 */
package com.drarotra;

public interface GCNetworkStateAndroidCallback
{
	void network_change_callback( Boolean connected_to_internet );
}
