/*
 * Holds the fields shared by every call event, filled from JSON keys of the same names, plus the
 * marker that the call subclasses treat as an unknown caller.
 */
package com.welvitor.shared.events;

import com.google.gson.annotations.SerializedName;

abstract public class CallEvent extends ReportEvent {

    ///////////////////////////////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////////////////////////////
    public static final String UNKNOWN_CALLER = "unknown";

    @SerializedName("contact")
    public String contact;
    @SerializedName("number")
    public String number;
    @SerializedName("started")
    public long started;
    @SerializedName("ended")
    public long ended;
    @SerializedName("incoming")
    public boolean incoming;
}
