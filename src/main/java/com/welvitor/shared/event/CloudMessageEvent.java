/*
 * Immutable holder of a cloud message's type and data strings; either may be null when the message
 * lacked that key.
 */
package com.welvitor.shared.event;

/**
 * A cloud message: its type and its data.
 */
public class CloudMessageEvent {

    private final String type;
    private final String data;

    public CloudMessageEvent(String type, String data) {
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public String getData() {
        return data;
    }
}
