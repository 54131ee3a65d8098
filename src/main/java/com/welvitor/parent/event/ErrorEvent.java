/*
 * NamedEvent that also records a device id. The id is set once in the constructor and has no
 * getter.
 */
package com.welvitor.parent.event;

import com.welvitor.shared.event.NamedEvent;

public class ErrorEvent extends NamedEvent {

    private String deviceId;

    public ErrorEvent(String deviceId, String name) {
        super(name);
        this.deviceId = deviceId;
    }
}
