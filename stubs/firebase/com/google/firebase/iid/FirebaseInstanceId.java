/*
 * Stand-in for the push host's instance id service (Firebase), which can't be had here: it gives
 * this install one token, made when first asked for. Only what the app calls: getInstance() and
 * getToken().
 */
package com.google.firebase.iid;

import java.util.UUID;

public final class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            // Made locally at once; Firebase's may return null until fetched.
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
