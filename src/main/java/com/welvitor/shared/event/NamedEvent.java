/*
 * Holds its one text immutably; getMessage() returns the name given to the constructor.
 */
package com.welvitor.shared.event;

/**
 * An event that carries one text: a name or a message.
 */
public class NamedEvent {

    private final String name;

    public NamedEvent(String name) {
        this.name = name;
    }

    public String getMessage() {
        return name;
    }
}
