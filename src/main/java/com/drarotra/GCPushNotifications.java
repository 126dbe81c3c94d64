/*
 * Static front for the push reward held by GCCustomPushListener: one method returns the last
 * REWARD value, or an empty string, and the other resets it. instance lazily creates one shared
 * object on its first call.
 */
package com.drarotra;

public class GCPushNotifications {
    private static GCPushNotifications s_instance = null;
    public static GCPushNotifications instance() {
        if (s_instance == null) {
            s_instance = new GCPushNotifications();
        }
        return s_instance;
    }

    public static String get_push_notification_reward_information() {
        return GCCustomPushListener.get_push_notification_reward_information();
    }

    public static void clear_reward_information() {
        GCCustomPushListener.clear_reward_information();
    }
}
