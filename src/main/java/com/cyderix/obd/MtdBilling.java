/*
 * Wraps the Google Play Billing client for the app. It connects on initialize, queries owned
 * in-app items and subscriptions, acknowledges or consumes purchases, fetches prices and launches
 * purchase flows for the products listed in SKUConstants. All calls go through one BillingClient
 * field that stays null until initialize runs, and the query, price and purchase-flow methods
 * return early while it is null. Results arrive on asynchronous listeners, which pass purchases to
 * MotordataELM.MDCore for verification and subscription expiry and report to the user through
 * getUserConfirmation. testIfFailureAndComplain is the common gate that turns a response code into
 * pass or fail and can also show a dialog.
 */
package com.cyderix.obd;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MtdBilling implements PurchasesUpdatedListener {
    public static String REMOTE_EXCEPTION_WHILE_REFRESHING_INVENTORY = "Remote exception while refreshing inventory.";
    public static String ERROR_REFRESHING_OWNED_SUBSCRIPTIONS = "Error refreshing inventory (querying owned subscriptions).";
    public static String ERROR_REFRESHING_PRICES_OF_SUBSCRIPTIONS = "Error refreshing inventory (querying prices of subscriptions).";
    public static String ITEM_OF_TYPE = "Items of type";
    public static String FAILED_TO_PARSE_PURCHASE_DATA = "Failed to parse purchase data.";
    public static String PURCHASE_INFO_IS_MISSING = "PurchaseInfo is missing token for sku:";
    public static String SKU_VERIFICATION_FAILED = "Signature verification failed for sku";
    public static String ERROR_REFRESHING_PRICES_OF_ITEMS = "Error refreshing inventory (querying prices of items).";
    public static String INVENTORY_REFRESH_SUCCESSFUL = "Inventory refresh successful.";
    public static String ERROR_REFRESHING_OWNED_ITEMS = "Error refreshing inventory (querying owned items).";
    public static String ERROR_CHECKING_FOR_BILLING = "Error checking for billing v3 support.";
    public static String SUCCESSFUL_CONSUME = "Successful consume of sku";
    public static String UNABLE_TO_BUY_ITEM = "Unable to buy item";
    public static String SUBSCRIPTIONS_NOT_AVAILABLE = "Subscriptions are not available.";
    public static String OPERATION_WAS_CANCELED_BY_USER = "User canceled.";
    public static String SETUP_SUCCESSFUL = "Setup successful.";
    public static String ERROR_SERVICE_DISCONNECTED = "Service disconnected";
    public static String ERROR_FEATURE_NOT_SUPPORTED = "Feature not supported";
    public static String ERROR_SERVICE_TIMEOUT = "Service timeout";
    public static String PURCHASE_OPERATION_COMPLETED_SUCCESSFULLY = "Success";
    public static String BILLING_SERVICE_UNAVAILABLE = "Billing service unavailable on device.";
    /**
     * Read by position after splitting on "/". Index 0 is "OK", so the index 3 used in
     * queryInventoryAsync gives "Purchase signature verification failed". Reordering or inserting
     * entries changes which text is shown.
     */
    public static String IAB_HELPER_MESSAGES = "OK/Remote exception during initialization/Bad response received/Purchase signature verification failed/Send intent failed/User cancelled/Unknown purchase response/Missing token/Unknown error/Subscriptions not available/Invalid consumption attempt";
    public static String NULL_DATA_IN_RESULT = "Null data in IAB result";
    public static String ERROR_CONSUMING_SKU = "Error consuming sku";
    public static String CAN_NOT_BE_CONSUMED = "can't be consumed.";
    public static String PROBLEM_PURCHASING_ITEM = "Problem purchasing item.";
    public static String IAB_RETURNED_NULL_DATA = "IAB returned null purchaseData or dataSignature";
    public static String FAILED_TO_SEND_INTENT = "Failed to send intent.";
    public static String UNKNOWN_PURCHASE_RESPONSE = "Unknown purchase response.";
    public static String PURCHASE_EXCEPTION = "Remote exception while starting purchase flow";
    public static String REMOTE_EXCEPTION = "RemoteException while setting up in-app billing.";
    public static String ERROR_PARSING_RESPONSE = "Error parsing JSON response while refreshing inventory.";
    /**
     * Split on "/" in testIfFailureAndComplain and indexed by position: 1 User Canceled, 2
     * Unknown, 3 Billing Unavailable, 4 Item unavailable, 5 Developer Error, 6 Error, 7 Item
     * Already Owned, 8 Item not owned. The nine entries must keep this order for those indexes to
     * pick the right text.
     */
    public static String IAB_MESSAGES = "OK/User Canceled/Unknown/Billing Unavailable/Item unavailable/" +
            "Developer Error/Error/Item Already Owned/Item not owned";
    public static String REMOTE_EXCEPTION_WHILE_CONSUMING = "Remote exception while consuming. PurchaseInfo:";
    /**
     * ISO 8601 duration of one week. launchPurchaseFlow and getPricesDev compare it with
     * PricingPhase.getBillingPeriod() to pick the weekly phase of a subscription offer.
     */
    public static final String P_1_W = "P1W";
    /**
     * Null until initialize runs. The query, price and purchase-flow methods check it first, so
     * they do nothing when billing was never set up.
     */
    private BillingClient billingClient;

    /**
     * Activity passed to initialize. It is the client's context and receives dialogs and inventory
     * refreshes. queryInventoryAsync, launchPurchaseFlow and getPricesDev take their own
     * MotordataELM argument and use it inside their callbacks, while testIfFailureAndComplain
     * always uses this field.
     */
    private MotordataELM motordataELM;

    /**
     * Shared completion listener for every acknowledgePurchase call made by doAcknowledge and
     * acknowledgePurchase. It reads the response code and takes no further action.
     */
    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = result -> {
        result.getResponseCode();
    };

    /**
     * Must run before any other method. It stores the activity and builds the client with this
     * object as the PurchasesUpdatedListener, so completed purchase flows arrive in
     * onPurchasesUpdated. It also enables pending purchases and starts connecting.
     */
    public void initialize(MotordataELM motordataELM) {
        this.motordataELM = motordataELM;
        billingClient = BillingClient.newBuilder(motordataELM)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        // The connection is asynchronous. isReady() stays false until onBillingSetupFinished, so
        // queryInventorySilently and queryInventoryOnResume called before then do nothing.
        startConnection();
    }

    private void startConnection() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // These lines run whatever the result code is. Only the code and debug message
                // logged after them show whether setup actually failed.
                MotordataELM.MDCore.logD("PurchaseActivity", "Setup finished.");
                MotordataELM.MDCore.logD("PurchaseActivity", SETUP_SUCCESSFUL + " Querying inventory.");
                MotordataELM.MDCore.logD("PurchaseActivity", result.getDebugMessage());
                MotordataELM.MDCore.logD("PurchaseActivity", String.valueOf(result.getResponseCode()));
                // Posted on every setup completion, whatever the response code. This includes
                // reconnects started from testIfFailureAndComplain, so expired-subscription
                // handling is triggered once per connection.
                deactivateExpiredSubsWhenCoreIsReady();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logs. Reconnection happens later, when a prompted call fails with
                // SERVICE_DISCONNECTED and testIfFailureAndComplain restarts the connection.
                MotordataELM.MDCore.logI("PurchaseActivity", "Billing disconnected");
            }
        });
    }

    /**
     * Returns true for any code other than OK. With promptAndComplain false it only classifies;
     * with true it shows one dialog per failure, except for ERROR. Example: ITEM_ALREADY_OWNED
     * maps to messages[7], "Item Already Owned". A code with no case keeps the default text "Error
     * " followed by the number.
     */
    private boolean testIfFailureAndComplain(int resultCode, boolean promptAndComplain) {
        boolean bFailed = (resultCode != BillingClient.BillingResponseCode.OK);
        if (promptAndComplain) {
            if (bFailed) {
                if (resultCode != BillingClient.BillingResponseCode.ERROR) {
                    String prompt = "Error " + resultCode;
                    String toastMessage = prompt;
                    String[] messages = IAB_MESSAGES.split("/");
                    switch (resultCode) {
                        case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                            toastMessage = ERROR_SERVICE_DISCONNECTED;
                            // Besides choosing the text, this case restarts the connection so that
                            // later calls can succeed. The call that failed is not retried.
                            startConnection();
                            break;
                        case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                            // SERVICE_UNAVAILABLE has no entry of its own and shows index 2,
                            // "Unknown".
                            toastMessage = messages[2];
                            break;
                        case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                            toastMessage = messages[3];
                            break;
                        case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                            toastMessage = messages[4];
                            break;
                        case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                            toastMessage = messages[5];
                            break;
                        case BillingClient.BillingResponseCode.ERROR:
                            toastMessage = messages[6];
                            break;
                        case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                            toastMessage = messages[7];
                            break;
                        case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                            toastMessage = messages[8];
                            break;
                        case BillingClient.BillingResponseCode.USER_CANCELED:
                            toastMessage = messages[1];
                            break;
                        case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                            toastMessage = ERROR_FEATURE_NOT_SUPPORTED;
                            break;
                        case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                            toastMessage = ERROR_SERVICE_TIMEOUT;
                            break;
                    }
                    // The message goes through the activity, with null for the three remaining
                    // arguments. This is the only output the user sees from this method.
                    motordataELM.getUserConfirmation(toastMessage, null, null, null);
                }
            }
        }
        return bFailed;
    }


    /**
     * The event is sticky, so a subscriber that registers after the post still receives the latest
     * SubsEvent. A later post replaces the earlier one.
     */
    void deactivateExpiredSubsWhenCoreIsReady() {
        EventBus.getDefault().postSticky(new SubsEvent());
    }

    /**
     * Refreshes subscriptions only, with no dialogs and no acknowledgement, by passing the owned
     * subscriptions to MDCore.deactivateExpiredSubscriptions. Returns without querying while the
     * client is missing or not yet connected.
     */
    public void queryInventorySilently() {
        if (billingClient == null) {
            return;
        }
        if (!billingClient.isReady()) {
            return;
        }
        // Only subscriptions are queried here; in-app purchases are not touched.
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                        // The result code is not checked. A non-null list is treated as the
                        // current set of owned subscriptions, and a missing core skips the step
                        // instead of failing.
                        if (purchases != null) {
                            if (MotordataELM.MDCore == null) return;
                            MotordataELM.MDCore.deactivateExpiredSubscriptions(purchases);
                        }
                    }
                }
        );
    }

    /**
     * Starts two independent queries, in-app then subscriptions, whose callbacks may finish in
     * either order. Both acknowledge unacknowledged purchases of known SKUs. Only the subscription
     * callback also deactivates expired subscriptions.
     */
    public void queryInventoryOnResume() {
        if (billingClient==null) return;
        if (!billingClient.isReady()) {
            return;
        }

        // This callback and the subscription callback below run independently of each other.
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                        if (purchases != null) {
                            // doAcknowledge checks the result code itself without prompting, so a
                            // failed query stays silent here.
                            doAcknowledge(result, purchases);
                        }
                    }
                }
        );

        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                        if (purchases != null) {
                            // Acknowledgement is requested before expiry handling. It runs even
                            // when MDCore is null, because the null check comes after it.
                            doAcknowledge(result, purchases);
                            if (MotordataELM.MDCore == null) return;
                            MotordataELM.MDCore.deactivateExpiredSubscriptions(purchases);
                        }
                    }
                }
        );
    }

    /**
     * Acknowledges each purchase that is PURCHASED, not yet acknowledged, and has a product id
     * listed in SKUConstants. Pending purchases and unknown products are left alone. A failed
     * query result is detected without a dialog.
     */
    private void doAcknowledge(BillingResult result, List<Purchase> purchases) {
        if (billingClient == null) {
            return;
        }
        if (testIfFailureAndComplain(result.getResponseCode(), false)) {
            return;
        }

        if (purchases != null)
            for (Purchase purchase : purchases) {
                for (String productId : purchase.getProducts()) {
                    // Linear scan of all SKUConstants; findBySkuId would return the same match
                    // through the map. The break stops at the first matching constant.
                    for (MtdBilling.SKUConstants skuInfo : MtdBilling.SKUConstants.values()) {
                        if (skuInfo.getId().equals(productId)) {
                            // A pending purchase is skipped here. It can be acknowledged on a
                            // later query once its state becomes PURCHASED.
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                                // The loop does not wait for the acknowledgement, so several
                                // requests can be in flight at once.
                                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                            }
                            break;
                        }
                    }
                }
            }
    }

    /**
     * Returns false after a dialog when the query failed. Otherwise it returns the core's verdict
     * from verifyAllPurchases when a list is present, and true for an OK result with a null list.
     */
    private boolean doRefreshInventory(BillingResult result, List<Purchase> purchases) {
        if (testIfFailureAndComplain(result.getResponseCode(), true)) {
            return false;
        } else {
            if (purchases != null) {
                // MDCore is used here without the null check of the silent paths, so this path
                // expects the core to exist.
                return MotordataELM.MDCore.verifyAllPurchases(purchases);
            }
        }
        return true;
    }

    /**
     * Runs the in-app query, then starts the subscription query inside its callback, so both
     * results are known before reporting. Each stage verifies through doRefreshInventory, which
     * shows a dialog when its own query fails. The final stage refreshes the activity's inventory
     * state and shows one summary dialog. Unlike the other queries, it does not check isReady.
     */
    public void queryInventoryAsync(MotordataELM motordataELM) {
        if (billingClient == null) return;
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                        MotordataELM.MDCore.logD("PurchaseActivity", "Query INAPP inventory finished.");
                        boolean bSuccess = doRefreshInventory(result, purchases);

                        // Checked again because the first query completed asynchronously.
                        if (billingClient == null) {
                            return;
                        }

                        billingClient.queryPurchasesAsync(
                                QueryPurchasesParams.newBuilder()
                                        .setProductType(BillingClient.ProductType.SUBS)
                                        .build(),
                                new PurchasesResponseListener() {
                                    @Override
                                    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                                        MotordataELM.MDCore.logD("PurchaseActivity", "Query SUBS inventory finished.");
                                        boolean bSuccess2 = doRefreshInventory(result, purchases);
                                        motordataELM.refreshInventoryState(null);
                                        // bSuccess is captured from the enclosing callback, and
                                        // both stages must succeed. Example: in-app is OK and
                                        // verified, but subscriptions return an error code.
                                        // bSuccess2 is false, so the failure summary follows the
                                        // error dialog already shown by doRefreshInventory.
                                        if (bSuccess && bSuccess2) {
                                            MotordataELM.MDCore.logD("PurchaseActivity", "Query inventory was successful");
                                            motordataELM.getUserConfirmation(MotordataCore.QUERY_INVENTORY_WAS_SUCCESSFUL, null, null, null);
                                        } else {
                                            MotordataELM.MDCore.logD("PurchaseActivity", "Query inventory was not successful");
                                            // Index 3 of IAB_HELPER_MESSAGES, the
                                            // signature-verification text, is shown for any
                                            // failure, including a failed query.
                                            motordataELM.getUserConfirmation(IAB_HELPER_MESSAGES.split("/")[3], null, null, null);
                                        }
                                    }
                                }
                        );
                    }
                }
        );
    }

    /**
     * Defaults to INAPP; only a known SKU whose id ends in ".sub" is queried as SUBS. Example:
     * "honda.data.sub" gives SUBS, while an id not in SKUConstants gives INAPP.
     */
    private String getProductType(String productId) {
        String productType = BillingClient.ProductType.INAPP;
        MtdBilling.SKUConstants skuInfo = MtdBilling.SKUConstants.findBySkuId(productId);
        if (skuInfo != null && skuInfo.isSubscription()) {
            productType = BillingClient.ProductType.SUBS;
        }
        return productType;
    }

    /**
     * Looks up the product details for one id, builds flow params from them and opens the Play
     * purchase screen on the passed activity. The outcome arrives later in onPurchasesUpdated.
     * accountId is added to the flow params.
     */
    public void launchPurchaseFlow(MotordataELM motordataELM, String productId, String accountId) {
        if (billingClient == null) {
            return;
        }

        // The type decides both the query and how the details become flow params below, so an id
        // missing from SKUConstants is always handled as a one-time product.
        String productType = getProductType(productId);

        // The list holds a single product, so the response describes at most that one id.
        ImmutableList productlist = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(productType)
                        .build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productlist)
                        .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> productDetailsList) {
                        // On failure it shows a dialog and stops. An OK result with an empty list
                        // falls through with a null params list and launches nothing.
                        if (testIfFailureAndComplain(billingResult.getResponseCode(), true)) {
                            return;
                        }

                        ImmutableList productDetailsParamsList = null;
                        for (ProductDetails productDetails : productDetailsList) {
                            // One-time products need no offer token. If several details came back,
                            // the last one would replace the earlier ones.
                            if (productType.equals(BillingClient.ProductType.INAPP)) {
                                productDetailsParamsList =
                                        ImmutableList.of(
                                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                                        .setProductDetails(productDetails)
                                                        .build()
                                        );
                            } else if (productType.equals(BillingClient.ProductType.SUBS)) {
                                // Only pricing phases that are weekly ("P1W") and non-recurring
                                // count. When several offers qualify, the first one seen supplies
                                // the offer token. Later matches only increment count, and count
                                // is not read after this loop. If no phase qualifies, the list
                                // stays null and the flow below is not launched.
                                int count = 0;
                                // Offer details are read only on the SUBS branch, where the
                                // product carries subscription offers.
                                for (ProductDetails.SubscriptionOfferDetails offerDetails : productDetails.getSubscriptionOfferDetails()) {
                                    List<ProductDetails.PricingPhase> pricingPhases = offerDetails.getPricingPhases().getPricingPhaseList();
                                    for (ProductDetails.PricingPhase pricingPhase : pricingPhases) {
                                        // weekly, non-recurring phase
                                        if (pricingPhase.getBillingPeriod().equals(P_1_W)
                                                && pricingPhase.getRecurrenceMode() == ProductDetails.RecurrenceMode.NON_RECURRING) {
                                            // Only the first qualifying phase builds the params,
                                            // so that phase's offer supplies the token used.
                                            if (count == 0) {
                                                productDetailsParamsList =
                                                        ImmutableList.of(
                                                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                                                        .setProductDetails(productDetails)
                                                                        .setOfferToken(offerDetails.getOfferToken())
                                                                        .build()
                                                        );
                                            }
                                            count++;
                                        }
                                    }
                                }
                            }
                        }

                        // Each non-null list built above has exactly one element, so this mainly
                        // guards the null case.
                        if (productDetailsParamsList != null && productDetailsParamsList.size() == 1) {
                            // Launch the billing flow
                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .setObfuscatedAccountId(accountId)
                                    .build();
                            // The returned code only reports whether the purchase screen could
                            // start. A failure code gets a dialog.
                            BillingResult launchBillingResult = billingClient.launchBillingFlow(motordataELM, billingFlowParams);
                            testIfFailureAndComplain(launchBillingResult.getResponseCode(), true);
                        }
                    }
                });
    }

    /**
     * Fetches the price of the first SKU whose coreId equals elmId and hands a productId-to-price
     * JSON object to motordataELM.refreshPrice. Only one SKU is queried because of the break. When
     * no coreId matches, nothing is requested and refreshPrice is not called. Query failures do
     * not show a dialog.
     */
    public void getPricesDev(int elmId, MotordataELM motordataELM) {
        if (billingClient == null) {
            return;
        }

        for (MtdBilling.SKUConstants skuInfo : MtdBilling.SKUConstants.values()) {
            if (elmId != skuInfo.getCoreId()) {
                continue;
            }

            // Each SKU's own type is used, so the price below comes from the one-time offer or
            // from the subscription phases to match it.
            String productType = getProductType(skuInfo.getId());

            ImmutableList productlist = ImmutableList.of(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(skuInfo.getId())
                            .setProductType(productType)
                            .build());

            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productlist)
                            .build();

            // Asynchronous; the method returns before the price is known.
            billingClient.queryProductDetailsAsync(
                    queryProductDetailsParams,
                    new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult,
                                                             List<ProductDetails> productDetailsList) {
                            if (testIfFailureAndComplain(billingResult.getResponseCode(), false)) {
                                return;
                            }

                            // Built even when the list is empty, so refreshPrice may receive an
                            // empty object.
                            JSONObject price_list = new JSONObject();
                            for (ProductDetails productDetails : productDetailsList) {
                                String details = "";
                                String keyId = productDetails.getProductId();
                                if (productType.equals(BillingClient.ProductType.INAPP)) {
                                    // One-time products take the formatted price of their single
                                    // purchase offer.
                                    details = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                                } else if (productType.equals(BillingClient.ProductType.SUBS)) {
                                    // The price is shown only when exactly one weekly,
                                    // non-recurring phase exists across all offers. With zero
                                    // matches, or with two or more, the entry is blanked to "".
                                    // With several matches, the last formatted price would
                                    // otherwise stay, so the reset keeps an ambiguous price off
                                    // the screen.
                                    int count = 0;
                                    for (ProductDetails.SubscriptionOfferDetails offerDetails : productDetails.getSubscriptionOfferDetails()) {
                                        List<ProductDetails.PricingPhase> pricingPhases = offerDetails.getPricingPhases().getPricingPhaseList();
                                        for (ProductDetails.PricingPhase pricingPhase : pricingPhases) {
                                            if (pricingPhase.getBillingPeriod().equals(P_1_W) && pricingPhase.getRecurrenceMode() == ProductDetails.RecurrenceMode.NON_RECURRING) {
                                                count++;
                                                details = pricingPhase.getFormattedPrice();
                                            }
                                        }
                                    }
                                    if (count != 1) {
                                        details = "";
                                    }
                                }
                                // A failed put skips only that entry; the rest of the object is
                                // still sent.
                                try {
                                    price_list.put(keyId, details);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Called once per response, with every product from this one query.
                            motordataELM.refreshPrice(price_list);
                        }
                    }
            );
            // Stops after the first matching SKU, so elmId selects one product per call.
            break;
        }
    }

    /**
     * Receives the results of flows started by launchPurchaseFlow. Any non-OK code, including the
     * user cancelling, produces a dialog and stops. Each returned purchase then goes to
     * handlePurchase.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (testIfFailureAndComplain(billingResult.getResponseCode(), true)) {
            return;
        }
        // After the failure check returns false the code is OK, so in effect only a null list is
        // filtered out here.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {

                handlePurchase(purchase);
            }
        }
    }

    /**
     * Only PURCHASED purchases whose JSON and signature pass MDCore.verifyPurchase are activated
     * and acknowledged. Pending ones wait for a later query, and unverified ones are left
     * unacknowledged.
     */
    private void handlePurchase(Purchase purchase) {
        if (billingClient == null) {
            return;
        }

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // The core verifies the raw JSON against the signature. A false result drops the
            // purchase in this method without a dialog.
            boolean verificationResult = MotordataELM.MDCore.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature());
            if (verificationResult) {
                // Activation runs before the acknowledgement is requested, and the acknowledgement
                // outcome is not awaited.
                activatePurchaseInUIAndSendStat(purchase);
                acknowledgePurchase(purchase);
            }
        }
    }

    /**
     * Skips purchases that are already acknowledged, such as those handled by doAcknowledge on
     * resume.
     */
    private void acknowledgePurchase(Purchase purchase) {
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
        }
    }

    /**
     * Refreshes the activity's inventory once, then shows one dialog per known product id in the
     * purchase. Products not in SKUConstants produce no dialog.
     */
    private void activatePurchaseInUIAndSendStat(Purchase purchase) {
        motordataELM.refreshInventoryState(null);

        for (String productId : purchase.getProducts()) {
            for (MtdBilling.SKUConstants skuInfo : MtdBilling.SKUConstants.values()) {
                if (skuInfo.getId().equals(productId)) {
                    MotordataELM.MDCore.logD("PurchaseActivity", skuInfo.getId() + " plugin purchased.");
                    // The message template is chosen by category, subscription first. Example:
                    // "lights.ford.data" does not end in ".sub" but starts with "lights.", so it
                    // gets LIGHTS_PLUGIN_ACTIVATED with "%1" replaced by "Ford". No listed id is
                    // both, so the order matters only if such an id is added.
                    if (skuInfo.isSubscription()) {
                        motordataELM.getUserConfirmation(MotordataCore.SUBS_PLUGIN_ACTIVATED.replace("%1", skuInfo.getName()), null, null, null);
                    } else if (skuInfo.isIndicator()) {
                        motordataELM.getUserConfirmation(MotordataCore.LIGHTS_PLUGIN_ACTIVATED.replace("%1", skuInfo.getName()), null, null, null);
                    } else {
                        motordataELM.getUserConfirmation(MotordataCore.PLUGIN_ACTIVATED.replace("%1", skuInfo.getName()), null, null, null);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Consumes every owned in-app purchase whose product id matches the '%' pattern and is listed
     * in SKUConstants. Inventory is queried again once all of them report success. billingClient
     * is used before any null check, so initialize must have run.
     */
    public void consumeProducts(String wildcard) {
        // turn the '%' wildcard template into an anchored regular expression
        String regexp_wildcard = "^" + wildcard.replace(".", "[.]").replace("%", "%*?").replaceAll("%[*][?]", ".*?").replaceAll("[.][*][?]$", ".*") + "$";

        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                        if (billingClient == null) {
                            return;
                        }
                        if (purchases == null) {
                            return;
                        }
                        // Checked after the null tests, so a failing query that also returns a
                        // null list ends without a dialog.
                        if (testIfFailureAndComplain(result.getResponseCode(), true)) return;

                        // The first pass only counts matches, so the listener below knows how many
                        // successful consumes to wait for. The second pass must select exactly the
                        // same products for that count to be reached.
                        int countFound = 0;
                        for (Purchase purchase : purchases) {
                            for (String productId : purchase.getProducts()) {
                                if (productId.matches(regexp_wildcard)) {
                                    for (MtdBilling.SKUConstants skuInfo : MtdBilling.SKUConstants.values()) {
                                        if (skuInfo.getId().equals(productId)) {
                                            countFound++;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        final int countFound2 = countFound;
                        ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
                            // One listener instance is shared by all consume calls, so this
                            // counter accumulates across them. If any consume fails, the count
                            // never reaches countFound2 and inventory is not refreshed. With no
                            // matches, no consume is sent and nothing is refreshed.
                            int countConsumed = 0;

                            @Override
                            public void onConsumeResponse(BillingResult billingResult, String s) {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    countConsumed++;
                                    if (countConsumed == countFound2) {
                                        // Uses the stored activity, so the refreshed inventory and
                                        // its summary dialog go to the one passed to initialize.
                                        queryInventoryAsync(motordataELM);
                                    }
                                }
                            }
                        };
                        // The second pass repeats the first pass's filter and sends one consume
                        // per matching product id, using the purchase's token.
                        for (Purchase purchase : purchases) {
                            for (String productId : purchase.getProducts()) {
                                if (productId.matches(regexp_wildcard)) {
                                    for (MtdBilling.SKUConstants skuInfo : MtdBilling.SKUConstants.values()) {
                                        if (skuInfo.getId().equals(productId)) {
                                            ConsumeParams consumeParams =
                                                    ConsumeParams.newBuilder()
                                                            .setPurchaseToken(purchase.getPurchaseToken())
                                                            .build();
                                            // Consumption is asynchronous, and the results reach
                                            // the shared listener in any order.
                                            billingClient.consumeAsync(consumeParams, consumeResponseListener);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * Catalogue of purchasable products. id is the Play product id, coreId is matched against
     * elmId in getPricesDev, and name is put into activation messages. Ids starting with "lights."
     * are indicator products and ids ending in ".sub" are subscriptions; all others are queried as
     * in-app products.
     */
    public enum SKUConstants {
        SKU_TOYOTA("toyota.data", 0, "Toyota (Lexus)"),
        SKU_TOYOTA_HYBRID("toyota.hybrid.data", 1, "Toyota (Lexus) + Hybrid"),
        SKU_NISSAN("nissan.data", 2, "Nissan"),
        SKU_HONDA("honda.data", 3, "Honda"),
        SKU_SUBARU("subaru.data", 4, "Subaru"),
        SKU_MAZDA("mazda.data", 5, "Mazda"),

        SKU_LIGHTS_TOYOTA("lights.toyota.data", 6, "Toyota"),
        SKU_LIGHTS_NISSAN("lights.nissan.data", 7, "Nissan"),
        SKU_LIGHTS_KIA("lights.kia.data", 8, "Kia"),
        SKU_LIGHTS_HYUNDAI("lights.hyundai.data", 9, "Hyundai"),
        SKU_LIGHTS_MITSUBISHI("lights.mitsubishi.data", 10, "Mitsubishi"),
        SKU_LIGHTS_RENAULT("lights.renault.data", 11, "Renault"),
        SKU_LIGHTS_GREATWALL("lights.greatwallhaval.data", 12, "Great Wall, Haval"),
        SKU_LIGHTS_HONDA("lights.honda.data", 13, "Honda"),
        SKU_LIGHTS_ACURA("lights.acura.data", 14, "Acura"),
        SKU_LIGHTS_SUBARU("lights.subaru.data", 15, "Subaru"),
        SKU_LIGHTS_CHEVROLET("lights.chevrolet.data", 16, "Chevrolet"),
        SKU_LIGHTS_DAEWOO("lights.daewoo.data", 17, "Daewoo"),
        SKU_LIGHTS_MAZDA("lights.mazda.data", 18, "Mazda"),
        SKU_LIGHTS_PEUGEOT("lights.peugeot.data", 19, "Peugeot"),
        SKU_LIGHTS_CITROEN("lights.citroen.data", 20, "Citroen"),
        SKU_LIGHTS_LADA("lights.lada.data", 21, "Lada"),
        SKU_LIGHTS_FORD("lights.ford.data", 22, "Ford"),
        SKU_LIGHTS_AUDI("lights.audi.data", 23, "Audi"),
        SKU_LIGHTS_SEAT("lights.seat.data", 24, "Seat"),
        SKU_LIGHTS_VOLKSWAGEN("lights.volkswagen.data", 25, "Volkswagen"),
        SKU_LIGHTS_MERCEDESBENZ("lights.mercedesbenz.data", 26, "Mercedes-Benz"),
        SKU_LIGHTS_SKODA("lights.skoda.data", 27, "Skoda"),
        SKU_LIGHTS_BMW("lights.bmw.data", 28, "BMW"),
        SKU_LIGHTS_OPEL("lights.opel.data", 29, "Opel"),
        SKU_LIGHTS_SSANGYONG("lights.ssangyong.data", 30, "SsangYong"),
        SKU_LIGHTS_SUZUKI("lights.suzuki.data", 31, "Suzuki"),
        SKU_LIGHTS_VOLVO("lights.volvo.data", 32, "Volvo"),
        SKU_LIGHTS_LANDROVER("lights.landrover.data", 33, "LandRover"),
        SKU_LIGHTS_PORSCHE("lights.porsche.data", 34, "Porsche"),

        SKU_HYUNDAI("hyundai.data", 35, "Hyundai"),
        SKU_MITSUBISHI("mitsubishi.data", 36, "Mitsubishi"),
        SKU_KIA("kia.data", 37, "Kia"),
        SKU_SUZUKI("suzuki.data", 38, "Suzuki"),
        SKU_LIGHTS_CHRYSLER("lights.chrysler.data", 39, "Chrysler"),
        SKU_LIGHTS_JEEP("lights.jeep.data", 40, "Jeep"),
        SKU_LIGHTS_FIAT("lights.fiat.data", 41, "Fiat"),
        SKU_LIGHTS_VAUXHALL("lights.vauxhall.data", 42, "Vauxhall"),
        SKU_LIGHTS_BUICK("lights.buick.data", 43, "Buick"),
        SKU_LIGHTS_ALFAROMEO("lights.alfaromeo.data", 44, "AlfaRomeo"),
        SKU_LIGHTS_DACIA("lights.dacia.data", 45, "Dacia"),
        SKU_LIGHTS_GEELY("lights.geely.data", 46, "Geely"),
        SKU_LIGHTS_SCION("lights.scion.data", 47, "Scion"),
        SKU_LIGHTS_GAZ("lights.gaz.data", 48, "GAZ"),
        SKU_RENAULT("renault.data", 49, "Renault"),
        SKU_BMW("bmw.data", 50, "BMW"),
        SKU_CUSTOMIZATION("customization.data", 51, "Customization"),

        SKU_VAZ("vaz.data", 52, "Lada"),
        SKU_FORD("ford.data", 53, "Ford"),
        SKU_UAZ("uaz.data", 54, "UAZ"),
        SKU_CHEVROLET("chevrolet.data", 55, "CHEVROLET"),
        SKU_OPEL("opel.data", 56, "OPEL"),
        SKU_DAIHATSU("daihatsu.data", 57, "DAIHATSU"),
        SKU_NISSAN_EV("nissan.ev.data", 58, "Nissan + EV"),
        SKU_VOLKSWAGEN("volkswagen.data", 59, "Volkswagen"),

        SKU_SUBWEEK_TOYOTA("toyota.data.sub", 60, "Toyota (Lexus)"),
        SKU_SUBWEEK_TOYOTA_HYBRID("toyota.hybrid.data.sub", 61, "Toyota (Lexus) + Hybrid"),
        SKU_SUBWEEK_NISSAN("nissan.data.sub", 62, "Nissan"),
        SKU_SUBWEEK_NISSAN_EV("nissan.ev.data.sub", 63, "Nissan + EV"),
        SKU_SUBWEEK_HONDA("honda.data.sub", 64, "Honda"),
        SKU_SUBWEEK_SUBARU("subaru.data.sub", 65, "Subaru"),
        SKU_SUBWEEK_MAZDA("mazda.data.sub", 66, "Mazda"),
        SKU_SUBWEEK_HYUNDAI("hyundai.data.sub", 67, "Hyundai"),
        SKU_SUBWEEK_MITSUBISHI("mitsubishi.data.sub", 68, "Mitsubishi"),
        SKU_SUBWEEK_KIA("kia.data.sub", 69, "Kia"),
        SKU_SUBWEEK_SUZUKI("suzuki.data.sub", 70, "Suzuki"),
        SKU_SUBWEEK_RENAULT("renault.data.sub", 71, "Renault"),
        SKU_SUBWEEK_BMW("bmw.data.sub", 72, "BMW"),
        SKU_SUBWEEK_LADA("lada.data.sub", 73, "Lada"),
        SKU_SUBWEEK_FORD("ford.data.sub", 74, "Ford"),
        SKU_SUBWEEK_UAZ("uaz.data.sub", 75, "UAZ"),
        SKU_SUBWEEK_CHEVROLET("chevrolet.data.sub", 76, "Chevrolet"),
        SKU_SUBWEEK_OPEL("opel.data.sub", 77, "Opel"),
        SKU_SUBWEEK_DAIHATSU("daihatsu.data.sub", 78, "Daihatsu"),

        SKU_SUBWEEK_DACIA("dacia.data.sub", 80, "Dacia"),
        SKU_SUBWEEK_SAMSUNG("samsung.data.sub", 81, "Samsung"),
        SKU_SUBWEEK_CADILLAC("cadillac.data.sub", 82, "Cadillac"),
        SKU_SUBWEEK_BUICK("buick.data.sub", 83, "Buick"),
        SKU_SUBWEEK_GMC("gmc.data.sub", 84, "GMC"),
        SKU_SUBWEEK_HUMMER("hummer.data.sub", 85, "Hummer"),
        SKU_SUBWEEK_PONTIAC("pontiac.data.sub", 86, "Pontiac"),
        SKU_SUBWEEK_SATURN("saturn.data.sub", 87, "Saturn"),
        SKU_SUBWEEK_SAAB("saab.data.sub", 88, "Saab"),
        SKU_SUBWEEK_DAEWOO("daewoo.data.sub", 89, "Daewoo"),
        SKU_SUBWEEK_HOLDEN("holden.data.sub", 90, "Holden"),
        SKU_SUBWEEK_VAUXHALL("vauxhall.data.sub", 91, "Vauxhall"),
        ;

        private final String id;
        private final int coreId;
        private final String name;

        /**
         * Filled in the static block rather than the constructor, because enum constructors run
         * before the class's static fields are initialized. Keys are product ids, and a repeated
         * id would keep the later constant.
         */
        private static final Map<String, MtdBilling.SKUConstants> map = new HashMap<>();
        static {
            for (MtdBilling.SKUConstants skuInfo : MtdBilling.SKUConstants.values()) {
                map.put(skuInfo.id, skuInfo);
            }
        }

        /**
         * The code parameter is stored as coreId.
         */
        SKUConstants(String id, int code, String name) {
            this.id = id;
            this.coreId= code;
            this.name= name;
        }

        public String getId() {
            return id;
        }
        public int getCoreId(){return coreId;}
        public String getName(){return name;}

        /**
         * Prefix test: "lights.kia.data" is an indicator, "kia.data" is not.
         */
        public boolean isIndicator() {
            return id.startsWith("lights.");
        }

        /**
         * Suffix test: "kia.data.sub" is a subscription. The result decides SUBS or INAPP in
         * getProductType and picks the activation message.
         */
        public boolean isSubscription() {
            return id.endsWith(".sub");
        }

        /**
         * Constant-time lookup through the static map. Returns null for an id that is not listed,
         * which getProductType treats as INAPP.
         */
        public static MtdBilling.SKUConstants findBySkuId(String skuId) {
            return map.get(skuId);
        }
    }
}
