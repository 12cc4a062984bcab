/*
 * Stand-in for the Firebase client's RemoteMessage: a push message that the host builds from its
 * data map and hands to the app's messaging service.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
