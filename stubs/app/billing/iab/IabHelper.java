/*
 * Stand-in for the app store's billing service client. The store is not rebuilt: this answers
 * unpaid. Nothing is owned and every purchase fails, unless a test's own call puts a product
 * into PAID_BY_TEST. Listeners are called at once.
 */
package app.billing.iab;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {

    // Filled only by tests; no part of the app writes it.
    public static final Set<String> PAID_BY_TEST = new HashSet<>();

    public interface SetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The key is ignored. The real helper keeps it to verify purchase signatures.
     */
    public IabHelper(Context context, String publicKey) {
    }

    public void startSetup(SetupFinishedListener listener) {
        listener.onSetupFinished(new IabResult(true, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(true, "Inventory refreshed."), new Inventory(PAID_BY_TEST));
    }

    /**
     * Starts no activity and ignores requestCode and payload, unlike the real helper.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   PurchaseFinishedListener listener, String payload) {
        if (PAID_BY_TEST.contains(sku)) {
            listener.onPurchaseFinished(new IabResult(true, "Purchase successful: " + sku), new Purchase(sku));
        }
        else {
            listener.onPurchaseFinished(new IabResult(false, "Purchase not paid: " + sku), null);
        }
    }

    // A consumed product is owned no longer.
    public void consumeAsync(Purchase purchase, ConsumeFinishedListener listener) {
        boolean consumed = PAID_BY_TEST.remove(purchase.getSku());
        listener.onConsumeFinished(purchase, new IabResult(consumed, (consumed ? "Consumed: " : "Not owned: ") + purchase.getSku()));
    }

    public void finishPendingOperation() {
    }

    public void dispose() {
    }
}
