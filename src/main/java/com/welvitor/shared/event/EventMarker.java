package com.welvitor.shared.event;

/**
 * Posted once the application has started and its services are registered.
 */
public class EventMarker {
}
