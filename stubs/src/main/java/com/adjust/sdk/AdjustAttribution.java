package com.adjust.sdk;

/** Stand-in for the Adjust SDK's attribution: the fields that the server fills in. */
public class AdjustAttribution {

    public String trackerToken;
    public String trackerName;
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
    public String clickLabel;
    public String costType;
    public Double costAmount;
    public String costCurrency;
    public String jsonResponse;
}
