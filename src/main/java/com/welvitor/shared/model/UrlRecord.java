package com.welvitor.shared.model;

/**
 * One record of a location report.
 */
public class UrlRecord {
}
