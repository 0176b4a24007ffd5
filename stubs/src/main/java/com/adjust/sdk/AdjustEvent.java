/*
 * Setters store their arguments as given; the Adjust SDK's event checks revenue, currency and
 * callback parameter keys and values, and ignores invalid ones.
 */
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the Adjust SDK's event: it keeps what its setters get where a test can read it. */
public class AdjustEvent {

    public final String eventToken;
    public final Map<String, String> callbackParameters = new LinkedHashMap<>();
    public String callbackId;
    public String orderId;
    public String deduplicationId;
    public Double revenue;
    public String currency;
    public String purchaseToken;
    public String productId;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void setCallbackId(String callbackId) {
        this.callbackId = callbackId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setDeduplicationId(String deduplicationId) {
        this.deduplicationId = deduplicationId;
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void addCallbackParameter(String key, String value) {
        callbackParameters.put(key, value);
    }
}
