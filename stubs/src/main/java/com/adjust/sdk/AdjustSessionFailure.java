package com.adjust.sdk;

/** Stand-in for the Adjust SDK's session failure report: the server's message. */
public class AdjustSessionFailure {

    public final String message;

    public AdjustSessionFailure(String message) {
        this.message = message;
    }
}
