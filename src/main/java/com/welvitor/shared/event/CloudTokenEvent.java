/*
 * Immutable carrier of the new token string, set once in the constructor and only read afterwards.
 */
package com.welvitor.shared.event;

/**
 * The push host gave this install a new cloud messaging token.
 */
public class CloudTokenEvent {

    private final String token;

    public CloudTokenEvent(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
