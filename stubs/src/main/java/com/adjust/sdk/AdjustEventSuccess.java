package com.adjust.sdk;

/** Stand-in for the Adjust SDK's event success report: the server's message. */
public class AdjustEventSuccess {

    public final String message;

    public AdjustEventSuccess(String message) {
        this.message = message;
    }
}
