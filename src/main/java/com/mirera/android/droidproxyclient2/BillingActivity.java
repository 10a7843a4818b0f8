/*
 * Connects a Play Billing client when the screen opens and reads the existing subscription
 * purchases into DroidProxyActivity's gold and platinum flags. It then runs the purchase flow for
 * a product chosen by button or passed in the EXTRA_SKU extra. Purchases finished in that flow
 * come back through onPurchasesUpdated and go through the same readPurchases step, which also sets
 * the status text. A failed connection, a disconnect or a failed product lookup clears both flags
 * and shows the unavailable message.
 */
package com.mirera.android.droidproxyclient2;

import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.List;

/**
 * The subscription screen: offers the gold and platinum subscriptions through Google Play
 * Billing and sets the subscription tiers from the purchases that the store reports.
 */
public class BillingActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    private static final String TAG = "BillingActivity";
    public static final String EXTRA_SKU = "sku";
    public static final String GOLD_SKU = "gold_susbcription";
    public static final String PLATINUM_SKU = "platinum_subscription";

    private BillingClient billingClient;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);
        statusText = findViewById(R.id.billing_status);
        Button gold = findViewById(R.id.goldButton);
        Button platinum = findViewById(R.id.platinumButton);
        gold.setOnClickListener(v -> subscribe(GOLD_SKU));
        platinum.setOnClickListener(v -> subscribe(PLATINUM_SKU));

        // The billing library requires pending-purchase support to be enabled before build(); the
        // activity itself is the listener that receives purchase updates.
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Both the purchase query and the EXTRA_SKU flow wait for this callback,
                    // because the client cannot serve requests before setup reports OK.
                    billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.ProductType.SUBS).build(),
                            (result, purchases) -> readPurchases(purchases));
                    // VPNOnOffActivity.subscriptionDialog sets this extra, so that path goes
                    // straight into the purchase flow without a button press.
                    String sku = getIntent().getStringExtra(EXTRA_SKU);
                    if (sku != null) {
                        subscribe(sku);
                    }
                } else {
                    storeUnavailable(billingResult);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                storeUnavailable(null);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing connection opened in onCreate.
        billingClient.endConnection();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Cancelled or failed purchases leave both flags as they were.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            readPurchases(purchases);
        }
    }

    /**
     * Recomputes both flags from scratch, so a list with no PURCHASED entry for a product clears
     * that product's flag, and pending purchases count as not subscribed. Example: one PURCHASED
     * purchase with products [PLATINUM_SKU] gives gold false, platinum true, and the
     * R.string.platinum text.
     */
    private void readPurchases(List<Purchase> purchases) {
        boolean gold = false, platinum = false;
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            gold |= purchase.getProducts().contains(GOLD_SKU);
            platinum |= purchase.getProducts().contains(PLATINUM_SKU);
        }
        DroidProxyActivity.isGoldTierSubscribed = gold;
        DroidProxyActivity.isPlatinumTierSubscribed = platinum;
        String status = (gold ? getString(R.string.gold) + " " : "") + (platinum ? getString(R.string.platinum) : "");
        // Billing callbacks may arrive off the main thread, so the view is set through
        // runOnUiThread; with neither tier the screen title text is shown.
        runOnUiThread(() -> statusText.setText(status.isEmpty() ? getString(R.string.billing_title) : status));
    }

    // no store answers: nothing is paid
    private void storeUnavailable(BillingResult billingResult) {
        Log.w(TAG, "billing unavailable: " + (billingResult == null ? "disconnected" : billingResult.getDebugMessage()));
        DroidProxyActivity.isGoldTierSubscribed = false;
        DroidProxyActivity.isPlatinumTierSubscribed = false;
        runOnUiThread(() -> statusText.setText(R.string.billing_unavailable));
    }

    private void subscribe(String sku) {
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(sku).setProductType(BillingClient.ProductType.SUBS).build()))
                .build();
        billingClient.queryProductDetailsAsync(params, (result, details) -> {
            // The product must exist and carry subscription offers; otherwise the lookup is
            // treated like an unreachable store, and the tiers are cleared.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || details.isEmpty()
                    || details.get(0).getSubscriptionOfferDetails() == null) {
                storeUnavailable(result);
                return;
            }
            // The first product and its first offer are used. The flow is launched on the main
            // thread, and its outcome arrives later in onPurchasesUpdated.
            ProductDetails product = details.get(0);
            BillingFlowParams flow = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(product)
                            .setOfferToken(product.getSubscriptionOfferDetails().get(0).getOfferToken())
                            .build()))
                    .build();
            runOnUiThread(() -> billingClient.launchBillingFlow(this, flow));
        });
    }
}
