/*
 * Holds the process-wide state: the instance that onCreate sets for static access, the TinyDB
 * store, and the Google Play billing client. onCreate applies the saved night mode before any
 * screen starts. connectToGoogleBilling has to run before purchaseRemoveAds, which returns false
 * until the client is ready. Both the purchase listener and the query of owned purchases feed
 * readPurchases. That method sets godMode when remove_ads is bought and acknowledges the purchase.
 */
package com.obravik;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatDelegate;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetailsParams;
import com.obravik.utils.LogUtil;
import com.obravik.utils.TinyDB;

import java.util.Collections;
import java.util.List;

public class CoreApplication extends Application {

    /** The in-app product that removes the ads. */
    public static final String SKU_REMOVE_ADS = "remove_ads";

    /**
     * Assigned in onCreate, so it is null until the Application is created.
     */
    public static CoreApplication instance;

    public TinyDB tinyDB;

    private BillingClient billingClient;

    /**
     * Only readPurchases writes it, and only ever to true. It starts false on each launch until
     * the owned purchases have been read.
     */
    private boolean godMode;

    public interface BillingListener {
        void onResult(boolean isConnected);
    }

    public static CoreApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        tinyDB = new TinyDB(this);
        // THEME holds a night-mode constant as a string, written by BaseActivity's theme dialog.
        // An empty value keeps the default mode.
        String theme = tinyDB.getString("THEME");
        if (!TextUtils.isEmpty(theme)) {
            AppCompatDelegate.setDefaultNightMode(Integer.parseInt(theme));
        }
    }

    /** True only when the purchase that removes the ads is owned. */
    public boolean isGodMode() {
        return godMode;
    }

    /** Connects to Google Play billing and calls back once the owned purchases have been read. */
    public void connectToGoogleBilling(BillingListener listener) {
        // Each call builds a new client and replaces the field. Results of a launched purchase
        // flow arrive through the listener and go to readPurchases. The billing library requires
        // enablePendingPurchases.
        billingClient = BillingClient.newBuilder(this)
                .setListener((result, purchases) -> readPurchases(purchases))
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // When setup fails, the listener hears false and no query runs.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    listener.onResult(false);
                    return;
                }
                // The listener hears true only after the owned in-app purchases have been read, so
                // isGodMode is current by then.
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (queryResult, purchases) -> {
                    readPurchases(purchases);
                    listener.onResult(true);
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is only logged and no reconnect is tried. isReady then turns false,
                // and purchaseRemoveAds returns false.
                LogUtil.INSTANCE.d("Billing disconnected");
            }
        });
    }

    /** Opens Google Play's purchase of SKU_REMOVE_ADS; false when billing is unavailable. */
    public boolean purchaseRemoveAds(Activity activity) {
        // Without a ready client the caller gets false; BaseActivity then shows the
        // billing-unavailable sheet.
        if (billingClient == null || !billingClient.isReady()) {
            return false;
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(SKU_REMOVE_ADS))
                .setType(BillingClient.SkuType.INAPP)
                .build();
        // The query is asynchronous, so returning true only means it was started. If no details
        // come back, no purchase screen opens and nothing reports it.
        billingClient.querySkuDetailsAsync(params, (result, skuDetails) -> {
            if (skuDetails != null && !skuDetails.isEmpty()) {
                billingClient.launchBillingFlow(activity,
                        BillingFlowParams.newBuilder().setSkuDetails(skuDetails.get(0)).build());
            }
        });
        return true;
    }

    /**
     * Null comes back, for example, when a purchase flow is cancelled.
     */
    private void readPurchases(List<Purchase> purchases) {
        if (purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            // Only a completed purchase counts, not a pending one. Play refunds purchases that are
            // never acknowledged, so an unacknowledged one is acknowledged here and the result is
            // ignored.
            if (purchase.getSkus().contains(SKU_REMOVE_ADS)
                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                godMode = true;
                if (!purchase.isAcknowledged()) {
                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build(), result -> { });
                }
            }
        }
    }
}
