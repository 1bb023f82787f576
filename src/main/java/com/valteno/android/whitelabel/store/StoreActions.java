package com.valteno.android.whitelabel.store;

import java.util.Map;

import unnamed.ActivityResultListener;
import unnamed.AppConfig;

/**
 * One store product: its texts from its entry in the config's "features" dictionary ("title",
 * "description" and "buttonLabel"), and whether it is owned. Buttons of the
 * store carry a tag "action:value" with one of the actions below.
 */
public class StoreActions {

    /** Shows the page of the product id given as value. */
    public static final String SHOW_PAGE = "showPage";
    /** Opens the link given as value. */
    public static final String OPEN_LINK = "openLink";
    /** Buys the product id given as value. */
    public static final String PURCHASE_ACTION = "purchase";

    private final String productId;
    private final Map<String, Object> product;

    public StoreActions(String productId) {
        this.productId = productId;
        Map<String, Object> products = AppConfig.getInstance().getDictionary("features");
        this.product = (Map<String, Object>) products.get(productId);
    }

    public String getTitle() {
        return (String) product.get("title");
    }

    public String getDescription() {
        return (String) product.get("description");
    }

    public String getButtonLabel() {
        return (String) product.get("buttonLabel");
    }

    public boolean isPurchased() {
        return ActivityResultListener.isPurchased(productId);
    }
}
