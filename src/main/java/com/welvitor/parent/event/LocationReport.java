/*
 * Wraps a public list of UrlRecord entries, stored as the reference passed in.
 */
package com.welvitor.parent.event;

import com.welvitor.shared.model.UrlRecord;

import java.util.List;

public class LocationReport {

    public List<UrlRecord> locations;

    public LocationReport(List<UrlRecord> locations) {

        this.locations = locations;
    }
}
