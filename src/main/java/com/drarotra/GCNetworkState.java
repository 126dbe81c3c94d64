/*
 * Reports whether any network has validated internet access. initialize stores the callback,
 * registers a ConnectivityManager callback for internet-capable networks and checks at once. Each
 * lost or available event schedules another full check one second later on its own timer thread.
 * Every check scans all networks and calls network_change_callback with true if at least one is
 * validated, or with false if the scan throws.
 */
package com.drarotra;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.util.Timer;
import java.util.TimerTask;

public class GCNetworkState
{
    private static GCNetworkState s_instance;
    /**
     * Set by initialize before registration and before the first check; every check reports
     * through it.
     */
    private GCNetworkStateAndroidCallback m_callback_object = null;

    // delay checking connection by one second to ensure the network change has gone through
    private final int CONNECTION_CHECK_DELAY_MS = 1000;

    public static GCNetworkState instance()
    {
        if ( s_instance == null )
        {
            s_instance = new GCNetworkState();
        }

        return s_instance;
    }

    public void initialize( GCNetworkStateAndroidCallback arg_callback_object )
    {
        m_callback_object = arg_callback_object;

        ConnectivityManager.NetworkCallback callbacks = new ConnectivityManager.NetworkCallback()
        {
            @Override
            public void onLost( Network network )
            {
                on_network_lost( network );
            }

            @Override
            public void onAvailable( Network network )
            {
                on_new_network_available( network );
            }
        };

        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        // Only networks with the internet capability trigger the lost and available callbacks.
        builder.addCapability( NetworkCapabilities.NET_CAPABILITY_INTERNET );

        try
        {
            ConnectivityManager connectivity_manager = ( ConnectivityManager ) NativeUtilities.get_activity().getSystemService( Context.CONNECTIVITY_SERVICE );
            connectivity_manager.registerNetworkCallback( builder.build(), callbacks );
        }
        catch ( Exception e )
        {
            // After a failed registration, false is reported and the immediate check below still
            // runs, so the callback may get two results.
            m_callback_object.network_change_callback( false );
            NativeLogger.log( NativeLogger.LOG_LEVEL.ERROR, "GCNetworkState: initialize: Exception when setting up main network callbacks: " + e.toString() );
        }

        check_current_connection();
    }

    private void on_network_lost( Network network )
    {
        // The event's network is ignored; the delayed check re-examines every network.
        delayed_check_current_connection();
    }

    private void on_new_network_available( Network network )
    {
        delayed_check_current_connection();
    }

    /**
     * Each event starts its own Timer thread, which ends after its check, and the callback fires
     * from that thread, not the UI thread.
     */
    private void delayed_check_current_connection()
    {
        Timer timer = new Timer();
        timer.schedule( new TimerTask()
        {
            @Override
            public void run()
            {
                check_current_connection();
                timer.cancel();
            }
        }, CONNECTION_CHECK_DELAY_MS );
    }

    public void check_current_connection()
    {
        ConnectivityManager connectivity_manager = ( ConnectivityManager ) NativeUtilities.get_activity().getSystemService( Context.CONNECTIVITY_SERVICE );

        String network_data = "";
        try
        {
            boolean is_connected = false;
            Network[] all_networks = connectivity_manager.getAllNetworks();
            for ( Network current_network : all_networks )
            {
                if ( current_network == null )
                {
                    continue;
                }

                NetworkCapabilities capabilities = connectivity_manager.getNetworkCapabilities( current_network );
                if ( capabilities == null )
                {
                    continue;
                }

                final boolean is_validated = capabilities.hasCapability( NetworkCapabilities.NET_CAPABILITY_VALIDATED );
                // One validated network is enough; for example, validated Wi-Fi plus unvalidated
                // mobile gives true.
                is_connected = is_connected || is_validated;

                // Adds one line per network with its capabilities and validated flag; the lines
                // are logged after the callback.
                network_data += "\n  " + current_network.toString() + " " + capabilities.toString() + " " + is_validated;
            }

            m_callback_object.network_change_callback( is_connected );
            NativeLogger.log( NativeLogger.LOG_LEVEL.DEBUG, "GCNetworkState: check_current_connection: network states: " + "Connected: " + is_connected + network_data );

        }
        catch ( Exception e )
        {
            m_callback_object.network_change_callback( false );
            NativeLogger.log( NativeLogger.LOG_LEVEL.ERROR, "GCNetworkState: check_current_connection: Exception when checking networks: " + e.toString() );
        }
    }
}
