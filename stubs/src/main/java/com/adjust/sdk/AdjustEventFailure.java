package com.adjust.sdk;

/** Stand-in for the Adjust SDK's event failure report: the server's message. */
public class AdjustEventFailure {

    public final String message;

    public AdjustEventFailure(String message) {
        this.message = message;
    }
}
