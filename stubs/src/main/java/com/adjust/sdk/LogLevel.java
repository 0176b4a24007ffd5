package com.adjust.sdk;

/** Stand-in for the Adjust SDK's log levels that AdjustTools sets. */
public enum LogLevel {
    VERBOSE,
    SUPPRESS
}
