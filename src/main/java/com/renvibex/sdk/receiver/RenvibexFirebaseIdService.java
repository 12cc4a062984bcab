/*
 * Forwards each refreshed Firebase registration token to the shared Renvibex instance whenever the
 * instance ID service reports a token change.
 */
package com.renvibex.sdk.receiver;

import com.renvibex.sdk.Renvibex;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class RenvibexFirebaseIdService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        Renvibex.getInstance().setFirebaseToken(FirebaseInstanceId.getInstance().getToken());
    }
}
