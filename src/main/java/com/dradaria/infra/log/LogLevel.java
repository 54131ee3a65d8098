/*
 * Declaration order is the severity order that Logger.isLoggable compares by.
 */
package com.dradaria.infra.log;

/**
 * Log levels, least severe first.
 */
public enum LogLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR
}
