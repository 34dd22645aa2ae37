/*
 * Robolectric tests of the donation screen against a billing service registered on the test
 * application. Each test builds its own service with the prices, buy answer or owned purchases
 * that its case needs. The open helper polls because the billing query finishes on a worker thread
 * and posts back to the main looper. The checks cover buttons labelled with store prices, a tip
 * when billing or any product's details are missing, and a purchase without a verifiable signature
 * never granting premium.
 */
package com.ixtaza.gpsstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ixtaza.gpsstatus.host.StoreBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DonateActivityTest {

    /**
     * Three products with their prices; the first test shows whole amounts shortened on the
     * buttons, with $1.00 shown as $1 and $2.50 unchanged.
     */
    private static final Map<String, String> PRICES = Map.of("gpsstatus.premium_small", "$1.00",
            "gpsstatus.premium_medium", "$2.50", "gpsstatus.premium_large", "$5.00");
    /**
     * Purchase reads productId and developerPayload from this JSON; productId names the small
     * donation.
     */
    private static final String PURCHASE =
            "{\"productId\":\"gpsstatus.premium_small\",\"developerPayload\":\"lasldfas\"}";
    /** The store stand-in holds no private key, so no signature that a test makes can verify. */
    private static final String SIGNATURE = "c2lnbmF0dXJl";

    private final Application app = RuntimeEnvironment.getApplication();
    private DonateActivity activity;

    /** Opens the donation screen and waits until the billing queries have ended. */
    private void open(Intent intent) throws InterruptedException {
        activity = Robolectric.buildActivity(DonateActivity.class, intent).setup().get();
        // Stops once the small button's label leaves its default "Donate" or the tip appears, or
        // after 500 rounds of 10 ms (about five seconds). Each round drains the main looper so the
        // posted listener calls run.
        for (int i = 0; i < 500 && button(R.id.button_donate_small).getText().equals("Donate")
                && !visible(R.id.tip); i++) {
            Thread.sleep(10);
            shadowOf(app.getMainLooper()).idle();
        }
    }

    private Button button(int id) {
        return activity.findViewById(id);
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private boolean buttonsEnabled() {
        return button(R.id.button_donate_small).isEnabled() && button(R.id.button_donate_medium).isEnabled()
                && button(R.id.button_donate_large).isEnabled();
    }

    @Test
    public void showsTheStorePricesAndABuyEndsUnpaid() throws InterruptedException {
        new StoreBillingService(PRICES).register(app);
        PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        // Clicking row 2 of the settings list must start the donation screen; the recorded intent
        // then opens it, which also checks that settings entry.
        settings.getListView().performItemClick(null, 2, 2);
        open(shadowOf(settings).getNextStartedActivity());

        assertEquals("$1", button(R.id.button_donate_small).getText().toString());
        assertEquals("$2.50", button(R.id.button_donate_medium).getText().toString());
        assertEquals("$5", button(R.id.button_donate_large).getText().toString());
        assertTrue(buttonsEnabled());
        assertFalse(visible(R.id.donate_premium));
        assertFalse(visible(R.id.tip));

        // A buy that ends without payment must leave the buttons enabled and premium hidden.
        button(R.id.button_donate_medium).performClick();
        assertTrue(buttonsEnabled());
        assertFalse(visible(R.id.donate_premium));
    }

    @Test
    public void withoutBillingServiceTipShowsAndButtonsStayDisabled() throws InterruptedException {
        // Nothing is registered for the billing service here, so setup fails and open ends once
        // the tip is visible.
        open(null);
        assertTrue(visible(R.id.tip));
        assertFalse(button(R.id.button_donate_small).isEnabled());
    }

    @Test
    public void aSkuWithoutDetailsShowsTip() throws InterruptedException {
        // The medium SKU gets no details, and that one missing product is enough to show the tip.
        new StoreBillingService(Map.of("gpsstatus.premium_small", "$1.00",
                "gpsstatus.premium_large", "$5.00")).register(app);
        open(null);
        assertTrue(visible(R.id.tip));
    }

    @Test
    public void purchaseResultCountsOnlyForItsRequestAndAVerifiedSignature() throws InterruptedException {
        new StoreBillingService(PRICES) {
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                       String developerPayload) {
                // Answers the buy request with code 0 and a PendingIntent, so the activity starts
                // the intent sender and disables the buttons while it waits.
                Bundle answer = response(0);
                answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent("buy"),
                        PendingIntent.FLAG_IMMUTABLE));
                return answer;
            }
        }.register(app);
        open(null);
        button(R.id.button_donate_small).performClick();
        // 100 is the request code the activity uses for its purchase flow.
        assertEquals(100, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        assertFalse(buttonsEnabled());

        // A result under another request code must be ignored, so the buttons stay disabled.
        activity.onActivityResult(5, Activity.RESULT_OK, new Intent());
        assertFalse(buttonsEnabled());

        // A well-formed successful result whose signature cannot verify must re-enable the buttons
        // without granting premium.
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", PURCHASE).putExtra("INAPP_DATA_SIGNATURE", SIGNATURE);
        activity.onActivityResult(100, Activity.RESULT_OK, result);
        assertTrue(buttonsEnabled());
        assertFalse(visible(R.id.donate_premium));
    }

    @Test
    public void anOwnedDonationWhoseSignatureFailsIsNotPremium() throws InterruptedException {
        new StoreBillingService(PRICES) {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                // Reports one owned purchase whose signature fails verification; the inventory
                // must drop it, so prices still show and premium stays hidden.
                Bundle answer = response(0);
                answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList(PURCHASE)));
                answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Arrays.asList(SIGNATURE)));
                return answer;
            }
        }.register(app);
        open(null);
        assertEquals("$1", button(R.id.button_donate_small).getText().toString());
        assertFalse(visible(R.id.donate_premium));
        assertTrue(buttonsEnabled());
    }
}
