/*
 * A purchase event whose fields are set through chained setters. The tracker sends it under its
 * own category number. getEventData copies the three fields into a Param at the moment the tracker
 * reads them. Fields never set keep the Java defaults of false, null and 0.
 */
package io.jalvato.ecommerce;

import io.jalvato.internal.Param;
import io.jalvato.statistics.Tracker;
import io.jalvato.statistics.events.Event;

public class PurchaseEvent extends Event {
    private static final int EVENT_CATEGORY = 9364;

    private boolean inAppPurchased;
    private String currency;
    private int totalValue;

    public PurchaseEvent setInAppPurchased(boolean inAppPurchased) {
        this.inAppPurchased = inAppPurchased;
        return this;
    }

    public PurchaseEvent setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public PurchaseEvent setTotalValue(int totalValue) {
        this.totalValue = totalValue;
        return this;
    }

    @Override
    public Param getEventData(Tracker tracker) {
        return new Param()
                .put("inAppPurchased", inAppPurchased)
                .put("currency", currency)
                .put("totalValue", totalValue);
    }

    @Override
    public int getCategory() {
        return EVENT_CATEGORY;
    }
}
