// Stand-in for Firebase's instance id: one random push token, the same for as long as the app runs.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instancia = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instancia;
    }

    /**
     * The token is never null here; Firebase gives null until it has registered.
     */
    public String getToken() {
        return token;
    }
}
