package unnamed;

/**
 * Joins a screen to the purchase handler: the listener hears when the owned products change and
 * when a purchase fails.
 */
public class PurchaseManager {

    public interface Listener {
        /** The owned products may have changed: the screen reads them again. */
        void onPurchasesUpdated();

        void onBillingError(BillingError error);
    }

    public PurchaseManager(ActivityResultListener purchaseHandler, Listener listener) {
        purchaseHandler.addListener(listener);
    }
}
