/*
 * Extends Leanplum's push listener service to keep the REWARD string from the latest received push
 * in a static field, which GCPushNotifications reads and clears; each new message replaces it.
 */
package com.drarotra;

import android.os.Bundle;
import android.util.Log;

import com.leanplum.LeanplumPushListenerService;

public class GCCustomPushListener extends LeanplumPushListenerService {
    private final String REWARD_DATA_KEY = "REWARD";
    /**
     * Static, so it is shared across service instances; empty means no pending reward.
     */
    private static String s_reward = "";

    public static String get_push_notification_reward_information() {
        return s_reward;
    }

    public static void clear_reward_information() {
        s_reward = "";
    }

    @Override
    public void onMessageReceived(String from, Bundle notificationPayload) {
        Log.i("DraroTra", "GCCustomPushListener: onMessageReceived: " + notificationPayload.toString());
        super.onMessageReceived(from, notificationPayload);

        // Runs after the Leanplum handling; a payload without REWARD sets the empty string.
        s_reward = notificationPayload.getString(REWARD_DATA_KEY, "");
    }
}
