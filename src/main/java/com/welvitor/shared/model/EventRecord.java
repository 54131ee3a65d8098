package com.welvitor.shared.model;

/**
 * One event of a child device, as carried by an app usage report.
 */
public class EventRecord {
}
