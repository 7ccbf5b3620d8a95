/*
 * Runs MtdBilling with the real Play Billing client and no store app, so setup and purchases fail
 * in known ways. The tests check which texts reach the UI and which messages reach the native
 * core. They cover the account picker used for the inventory and for a single product, the
 * handling of each purchase response code, and the invariants of the SKU table.
 */
package com.cyderix.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Job 12: billing with the real Play Billing client and no store app, so nothing is ever paid. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest extends AppHarness {

    /**
     * Takes Params.Message from each UI message; getString throws if a message lacks it.
     */
    private List<String> uiTexts() throws Exception {
        List<String> texts = new ArrayList<>();
        for (String message : uiMessages()) {
            texts.add(new JSONObject(message).getJSONObject("Params").getString("Message"));
        }
        return texts;
    }

    /**
     * Mimics the account picker's result, which carries only the account name.
     */
    private static Intent account(String name) {
        return new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name);
    }

    @Test
    public void setupThenAccountPickerQueriesTheInventory() throws Exception {
        start();
        MotordataCore core = MotordataELM.MDCore;
        // A sticky SubsEvent is present after start. queryInventorySilently removes it and leaves
        // the core unregistered from EventBus.
        assertNotNull(EventBus.getDefault().getStickyEvent(SubsEvent.class));
        core.queryInventorySilently();
        idle();
        assertNull(EventBus.getDefault().getStickyEvent(SubsEvent.class));
        assertFalse(EventBus.getDefault().isRegistered(core));

        // The picker started here uses the inventory request code.
        core.startQueryingInventory();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MotordataELM.INVENTORY_REQUEST, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, account("a@example.com"));
        List<String> texts = uiTexts();
        // With no store the first UI text is the service-disconnected error, and the last is the
        // signature failure.
        assertEquals(MtdBilling.ERROR_SERVICE_DISCONNECTED, texts.get(0));
        assertEquals("Purchase signature verification failed", texts.get(texts.size() - 1));
        // The core gets the picked account name first, then getExtensions.
        assertEquals(Arrays.asList("setGoogleAccountName:a@example.com", "{\"Name\":\"getExtensions\",\"Params\":{}}"),
                toCore());
    }

    @Test
    public void accountPickedForAProductStartsItsPurchaseFlow() throws Exception {
        start();
        MotordataCore core = MotordataELM.MDCore;
        // A product's core id opens the account picker; on OK only the disconnected error is shown
        // and the account name is passed on.
        core.showAuthentificationDialog(MtdBilling.SKUConstants.SKU_TOYOTA.getCoreId());
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, account("a@example.com"));
        assertEquals(Collections.singletonList(MtdBilling.ERROR_SERVICE_DISCONNECTED), uiTexts());
        assertEquals(Collections.singletonList("setGoogleAccountName:a@example.com"), toCore());

        core.showAuthentificationDialog(MtdBilling.SKUConstants.SKU_BMW.getCoreId());
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        // Cancelling the picker sends getExtensions and shows a toast saying an account is
        // required.
        assertEquals("{\"Name\":\"getExtensions\",\"Params\":{}}", toCore().get(1));
        assertEquals(MotordataCore.GOOGLE_ACCOUNT_IS_REQUIRED, ShadowToast.getTextOfLatestToast());

        activity.getPrices(MtdBilling.SKUConstants.SKU_BMW.getCoreId());
        // getPrices adds nothing to the core messages, so the count stays at 2.
        assertEquals(2, toCore().size());
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    @Test
    public void purchaseUpdatesAreVerifiedByTheCore() throws Exception {
        start();
        MtdBilling billing = activity.mtdBilling;
        // Four response codes give three texts in call order, so ERROR shows nothing.
        billing.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        billing.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), null);
        billing.onPurchasesUpdated(result(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED), null);
        billing.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ERROR), null);
        assertEquals(Arrays.asList("User Canceled", "Item Already Owned", MtdBilling.ERROR_SERVICE_DISCONNECTED), uiTexts());

        // A PURCHASED purchase with a signature that cannot verify.
        Purchase purchase = new Purchase("{\"orderId\":\"o\",\"packageName\":\"com.cyderix.obd\",\"productId\":\"toyota.data\","
                + "\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"t\",\"acknowledged\":false}", "signature");
        assertEquals(Purchase.PurchaseState.PURCHASED, purchase.getPurchaseState());
        toUi.clear();
        billing.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Collections.singletonList(purchase));
        // An OK update with this purchase posts nothing to the UI and sends nothing to the core.
        assertTrue(uiMessages().isEmpty());
        assertTrue(toCore().isEmpty());
    }

    @Test
    public void productRules() {
        Set<String> ids = new HashSet<>();
        Set<Integer> coreIds = new HashSet<>();
        // Every SKU must have a unique id and a unique core id, and findBySkuId must return the
        // same constant for its id.
        for (MtdBilling.SKUConstants sku : MtdBilling.SKUConstants.values()) {
            assertTrue(ids.add(sku.getId()));
            assertTrue(coreIds.add(sku.getCoreId()));
            assertEquals(sku, MtdBilling.SKUConstants.findBySkuId(sku.getId()));
        }
        // Subscription and indicator flags are checked on one product each, against the plain BMW
        // product.
        assertTrue(MtdBilling.SKUConstants.SKU_SUBWEEK_BMW.isSubscription());
        assertFalse(MtdBilling.SKUConstants.SKU_BMW.isSubscription());
        assertTrue(MtdBilling.SKUConstants.SKU_LIGHTS_BMW.isIndicator());
        assertFalse(MtdBilling.SKUConstants.SKU_BMW.isIndicator());
    }
}
