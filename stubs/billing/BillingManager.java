/*
 * Stand-in for the store's billing service. Billing is not rebuilt here: the store answers unpaid.
 * Only a test's own call to setPurchased makes it answer paid.
 */
package billing;

import android.app.Activity;

import androidx.preference.PreferenceManager;

import util.ConnectivityUtil;

public class BillingManager {
    public interface Callback {
        void onAdsEnabled();

        void onAdsRemoved();
    }

    private static boolean purchased;

    public final Activity activity;
    public Callback callback;

    public BillingManager(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
        queryPurchase();
    }

    /**
     * For tests only: what the store answers from now on.
     */
    public static void setPurchased(boolean purchased) {
        BillingManager.purchased = purchased;
    }

    public void purchaseRemoveAds() {
        queryPurchase();
    }

    public void release() {
        callback = null;
    }

    private void queryPurchase() {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(ConnectivityUtil.KEY_ADS_REMOVED, purchased).apply();
        if (callback == null) {
            return;
        }
        if (purchased) {
            callback.onAdsRemoved();
        } else {
            callback.onAdsEnabled();
        }
    }
}
