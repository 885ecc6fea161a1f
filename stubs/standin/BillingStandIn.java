package standin;

import android.app.Activity;

/**
 * Stand-in for the app store's billing service, which is not rebuilt here: every purchase
 * answers unpaid.
 */
public final class BillingStandIn {
    public interface PurchaseListener {
        void onPurchaseResult(boolean purchased, String message);
    }

    private BillingStandIn() {}

    public static void purchase(Activity activity, String productId, PurchaseListener listener) {
        listener.onPurchaseResult(false, "Payment not completed: billing is unavailable");
    }
}
