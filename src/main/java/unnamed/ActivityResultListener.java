package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The purchase handler: buys and restores the store's products, tells which are owned, and takes
 * the purchase screen's activity result. Stand-in for the billing service, which is not here: it
 * answers every purchase "not purchased". Only a test's own call to {@link #setPurchased} records
 * a purchase; a restore hands the owned products to the app's purchase record (AppConfig2).
 */
public class ActivityResultListener {

    /** The products the billing service holds as bought. */
    private static final Set<String> owned = new HashSet<String>();

    private final List<WeakReference<PurchaseManager.Listener>> listeners = new ArrayList<WeakReference<PurchaseManager.Listener>>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BillingError lastError;

    /**
     * Records (or withdraws) a purchase of the product, as a test's purchase would, and hands it to
     * the app's purchase record.
     */
    public static void setPurchased(String productId, boolean purchased) {
        synchronized (ActivityResultListener.class) {
            if (purchased) {
                owned.add(productId);
            } else {
                owned.remove(productId);
            }
        }
        AppConfig2.getInstance().setPurchased(productId, purchased);
    }

    public static synchronized boolean isPurchased(String productId) {
        return owned.contains(productId);
    }

    private static synchronized List<String> ownedProducts() {
        return new ArrayList<String>(owned);
    }

    void addListener(PurchaseManager.Listener listener) {
        listeners.add(new WeakReference<PurchaseManager.Listener>(listener));
    }

    /**
     * Asks the billing service to buy the product; its answer comes back through
     * onActivityResult of the request code. The service answers unpaid, so the listeners get a
     * billing error.
     */
    public void purchase(Activity activity, final String productId, int requestCode) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                lastError = new BillingError("The purchase could not be completed: " + productId + " is not purchased.");
                for (PurchaseManager.Listener listener : liveListeners()) {
                    listener.onBillingError(lastError);
                }
            }
        });
    }

    /**
     * Reads the owned products again and tells the listeners.
     */
    public void restorePurchases() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                lastError = null;
                for (String productId : ownedProducts()) {
                    AppConfig2.getInstance().setPurchased(productId, true);
                }
                for (PurchaseManager.Listener listener : liveListeners()) {
                    listener.onPurchasesUpdated();
                }
            }
        });
    }

    /**
     * A purchase screen's result: the owned products are read again.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        restorePurchases();
    }

    public BillingError getLastError() {
        return lastError;
    }

    private List<PurchaseManager.Listener> liveListeners() {
        List<PurchaseManager.Listener> live = new ArrayList<PurchaseManager.Listener>();
        for (int i = listeners.size() - 1; i >= 0; i--) {
            PurchaseManager.Listener listener = listeners.get(i).get();
            if (listener == null) {
                listeners.remove(i);
            } else {
                live.add(0, listener);
            }
        }
        return live;
    }
}
