/*
 * Listens for Firebase instance-ID token refreshes, fetches the new token, logs it and passes it
 * to sendRegistrationToServer.
 */
package com.galtelix.roar.notification.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = FirebaseInstanceIDService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // The full token is written to the debug log on every refresh.
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        sendRegistrationToServer(refreshedToken);
    }

    // Does nothing with the token.
    private void sendRegistrationToServer(String token) {
    }
}
