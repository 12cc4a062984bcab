/*
 * Stand-in for the Firebase client's FirebaseInstanceIdService: a Service that the host starts for
 * com.google.firebase.INSTANCE_ID_EVENT and tells of a new token through onTokenRefresh.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
