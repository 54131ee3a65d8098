/*
 * NamedEvent subclass that only forwards its name to the superclass.
 */
package com.welvitor.parent.event;

import com.welvitor.shared.event.NamedEvent;

public class ProgressEvent extends NamedEvent {

    public ProgressEvent(String name) {

        super(name);
    }
}
