package com.adjust.sdk;

/** Stand-in for the Adjust SDK's session success report: the server's message. */
public class AdjustSessionSuccess {

    public final String message;

    public AdjustSessionSuccess(String message) {
        this.message = message;
    }
}
