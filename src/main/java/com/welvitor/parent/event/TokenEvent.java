/*
 * NamedEvent subclass that only forwards its name to the superclass.
 */
package com.welvitor.parent.event;

import com.welvitor.shared.event.NamedEvent;

public class TokenEvent extends NamedEvent {

    public TokenEvent(String name) {

        super(name);
    }
}
