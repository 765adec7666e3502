/*
 * When Firebase issues a new instance-ID token, fetches it and saves it under "token" in the
 * default shared preferences, where other code can read it later.
 */
package mitevik.testesappcarona;

import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FcmTokenService extends FirebaseInstanceIdService {

    SessionManager session;

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        registerToken(refreshedToken);
    }

    private void registerToken(String token) {

        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("token", token).apply();

    }



}
