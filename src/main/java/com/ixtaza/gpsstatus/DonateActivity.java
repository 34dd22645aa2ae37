/*
 * Shows three donation buttons and runs their in-app purchases through IabHelper. onCreate picks a
 * layout by orientation, disables and tints the buttons, and starts billing setup. A successful
 * setup queries prices for the three SKUs, then the purchases already owned, and then
 * showNormalText puts the prices on the buttons and wires their clicks. A failed setup or query
 * shows the tip text instead. A purchase starts with launchPurchaseFlow, its activity result goes
 * back through the helper, and it ends in mPurchaseFinishedListener. That listener can mark the
 * user premium, which shows the congratulation text and disables all three buttons.
 */
package com.ixtaza.gpsstatus;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.ixtaza.gpsstatus.util.IabHelper;
import com.ixtaza.gpsstatus.util.IabResult;
import com.ixtaza.gpsstatus.util.Inventory;
import com.ixtaza.gpsstatus.util.Purchase;

import java.util.ArrayList;

public class DonateActivity extends AppCompatActivity {

	/**
	 * These ids are used in the price query, the owned-purchase check, the purchase launch and the
	 * SKU check after a purchase, so all of those must change together.
	 */
	private static final String SKU_PREMIUM_SMALL = "gpsstatus.premium_small";
	private static final String SKU_PREMIUM_MEDIUM = "gpsstatus.premium_medium";
	private static final String SKU_PREMIUM_LARGE = "gpsstatus.premium_large";

	private static final String TAG = GpsStatusActivity.class.getName();

	/**
	 * Set by the owned-purchases query or by a finished purchase; showNormalText reads it to show
	 * the congratulation text and to disable the buttons.
	 */
	private boolean mIsPremium = false;
	/**
	 * The price strings stay null until the price query fills them; showNormalText writes them
	 * onto the buttons.
	 */
	protected String mSmallPrice;
	protected String mMediumPrice;
	protected String mLargePrice;

	Button mSmallDonateButton;
	Button mMediumDonateButton;
	Button mLargeDonateButton;

	/**
	 * Set to null in onDestroy; the price listener checks for null before starting the second
	 * query.
	 */
	private IabHelper mIabHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.i(TAG, "Creating " + TAG + " Activity");

		// Both layouts must contain the three donate buttons and the donate_premium and tip views,
		// because later code uses the findViewById results directly.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.donate_landscape);
		} else {
			setContentView(R.layout.donate);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		mSmallDonateButton = (Button) findViewById(R.id.button_donate_small);
		mMediumDonateButton = (Button) findViewById(R.id.button_donate_medium);
		mLargeDonateButton = (Button) findViewById(R.id.button_donate_large);
		TextView congratText = (TextView) findViewById(R.id.donate_premium);
		// buttons stay disabled until the prices are known
		disableButtons();

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// Any value other than "Orange" or "Yellow", including the missing-key default, gives the
		// blue style.
		String fgColor = sharedPref.getString("fgColor", "Blue");
		if ("Orange".equals(fgColor)) {
			congratText.setTextColor(getResources().getColor(R.color.orange));
			mSmallDonateButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.donate_button_orange));
			mMediumDonateButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.donate_button_orange));
			mLargeDonateButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.donate_button_orange));
		} else if ("Yellow".equals(fgColor)) {
			congratText.setTextColor(getResources().getColor(R.color.yellow));
			mSmallDonateButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.donate_button_yellow));
			mMediumDonateButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.donate_button_yellow));
			mLargeDonateButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.donate_button_yellow));
		} else {
			congratText.setTextColor(getResources().getColor(R.color.blue));
			mSmallDonateButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.donate_button_blue));
			mMediumDonateButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.donate_button_blue));
			mLargeDonateButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.donate_button_blue));
		}

		String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ" + (int)Math.pow(2, 3) + "AMIIBCgKCAQEAwiX78SwuZMl4o944s76oO5cPJh"
				+ (int) Math.sin(Math.PI / 2) + "dxgbBggSL+NkeJs2l/lBXAC7sqVOQDBMRCXcLL5uUMFg+ijRTpbOcbg96tPCoJPA/t4DYngF2/Zdc28k"
				+ "w/MzDnZ7eiiE+W/ZA2Rg6Jsrv9ggTqRSB5hx7BNkGjVsreKe3CcxTUntLPG6OzekGqPIhMHSvRdccpbQmn0DjT4fDsebFM3hWZKcXzFQhQ"
				+ "BMeAIAgNQkPFuCKbtyWVAmo0Wu6sf6hLhJhyqL2AxYv8FZ6XW"
				+ "GtcLRxOQUclh9B3sNcMCHYk2WDgGS3l3Cb7iMcJ/Rv34Q5GM5Xj9ImyfYxu/iDAyt1DOC4U7sRwm9QswIDAQA"
				+ Character.toUpperCase('b');

		// Setup runs asynchronously, and only its listener continues the chain; nothing else in
		// onCreate waits for it.
		mIabHelper = new IabHelper(this, base64EncodedPublicKey);

		// Start setup. The specified listener will be called once setup completes.
		mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.d(TAG, "Problem setting up In-app Billing: " + result);
					showProblemText();
					return;
				}
				Log.d(TAG, "Success setting up In-app Billing.");

				// IAB is fully set up. Now, query the details of the donation items.
				ArrayList<String> skus = new ArrayList<String>();
				skus.add(SKU_PREMIUM_SMALL);
				skus.add(SKU_PREMIUM_MEDIUM);
				skus.add(SKU_PREMIUM_LARGE);
				Log.d(TAG, "Querying prices...");
				// The true flag asks for item details along with ownership, and those details are
				// where the prices come from; the result goes to mGotPriceInventoryListener.
				mIabHelper.queryInventoryAsync(true, skus, mGotPriceInventoryListener);
			}
		});
	}

	// Listener that's called when we finish querying prices
	IabHelper.QueryInventoryFinishedListener mGotPriceInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query price finished.");

			// Is it a failure?
			if (result.isFailure()) {
				Log.d(TAG, "Problem setting up In-app Billing: " + result);
				showProblemText();
				return;
			}
			Log.d(TAG, "Query price was successful.");
			// Buttons are enabled here, before the prices are checked, so the failure returns
			// below show the tip without disabling them again.
			enableButtons();

			try {
				// Grab the prices
				mSmallPrice = inventory.getSkuDetails(SKU_PREMIUM_SMALL).getPrice();
				mMediumPrice = inventory.getSkuDetails(SKU_PREMIUM_MEDIUM).getPrice();
				mLargePrice = inventory.getSkuDetails(SKU_PREMIUM_LARGE).getPrice();
			} catch (NullPointerException e) {
				Log.d(TAG, "Problem getting prices for in-app billing.");
				showProblemText();
				return;
			}

			if ("".equals(mSmallPrice) || "".equals(mMediumPrice) || "".equals(mLargePrice)) {
				Log.d(TAG, "Problem getting prices for in-app billing.");
				showProblemText();
				return;
			}

			// A trailing ".00" is dropped so whole amounts display shorter: "$1.00" has length 5,
			// and substring(0, 2) gives "$1", while "$1.50" stays as it is.
			if (mSmallPrice.endsWith(".00")) {
				mSmallPrice = mSmallPrice.substring(0, mSmallPrice.length() - 3);
			}

			if (mMediumPrice.endsWith(".00")) {
				mMediumPrice = mMediumPrice.substring(0, mMediumPrice.length() - 3);
			}

			if (mLargePrice.endsWith(".00")) {
				mLargePrice = mLargePrice.substring(0, mLargePrice.length() - 3);
			}

			Log.d(TAG, "Querying inventory...");
			// The field is null only after onDestroy, so a price result that arrives after the
			// activity is destroyed skips the ownership query.
			if(mIabHelper != null) {
				mIabHelper.queryInventoryAsync(mGotInventoryListener);
			} else {
				Log.d(TAG, "Problem setting up In-app Billing: " + result);
				showProblemText();
			}
		}
	};

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				Log.d(TAG, "Problem setting up In-app Billing: " + result);
				showProblemText();
				return;
			}
			Log.d(TAG, "Query inventory was successful.");

			// Check for items we own.
			Purchase premiumSmallPurchase = inventory.getPurchase(SKU_PREMIUM_SMALL);
			Purchase premiumMediumPurchase = inventory.getPurchase(SKU_PREMIUM_MEDIUM);
			Purchase premiumLargePurchase = inventory.getPurchase(SKU_PREMIUM_LARGE);

			mIsPremium = (premiumSmallPurchase!=null && verifyDeveloperPayload(premiumSmallPurchase)) ||
					(premiumMediumPurchase!=null && verifyDeveloperPayload(premiumMediumPurchase)) ||
					(premiumLargePurchase!=null && verifyDeveloperPayload(premiumLargePurchase));
			Log.d(TAG, "User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));
			Log.d(TAG, "Initial inventory query finished; enabling main UI.");

			// The buttons get their prices and click handlers only here, after both queries have
			// succeeded.
			showNormalText();
		}
	};

	/**
	 * The buttons stay disabled during the flow until mPurchaseFinishedListener enables them
	 * again; the payload passed here must equal the string verifyDeveloperPayload accepts.
	 */
	public void onDonateSmallButtonClicked(View view) {
		Log.d(TAG, "Upgrade button clicked; launching purchase flow for upgrade.");
		disableButtons();
		String payload = "lasldfas";
		// RC_REQUEST is how onActivityResult routes this flow's result back to the helper.
		mIabHelper.launchPurchaseFlow(this, SKU_PREMIUM_SMALL, RC_REQUEST, mPurchaseFinishedListener, payload);
	}

	public void onDonateMediumButtonClicked(View view) {
		Log.d(TAG, "Upgrade button clicked; launching purchase flow for upgrade.");
		disableButtons();
		String payload = "lasldfas";
		mIabHelper.launchPurchaseFlow(this, SKU_PREMIUM_MEDIUM, RC_REQUEST, mPurchaseFinishedListener, payload);
	}

	public void onDonateLargeButtonClicked(View view) {
		Log.d(TAG, "Upgrade button clicked; launching purchase flow for upgrade.");
		disableButtons();
		String payload = "lasldfas";
		mIabHelper.launchPurchaseFlow(this, SKU_PREMIUM_LARGE, RC_REQUEST, mPurchaseFinishedListener, payload);
	}

	// (arbitrary) request code for the purchase flow
	private static final int RC_REQUEST = 100;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each activity result is offered to the helper first; only results it does not claim
		// reach the superclass.
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Pass on the activity result to the helper for handling
		if (!mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		}
		else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// Buttons are enabled again before the result is checked, so they work after a
			// cancelled or failed purchase; showNormalText disables them again if the user has
			// become premium.
			enableButtons();

			if (result.isFailure()) {
				Log.d(TAG, "Problem setting up In-app Billing: " + result);
				return;
			}
			else if (!verifyDeveloperPayload(purchase)) {
				Log.d(TAG, "Authenticity verification failed.");
				return;
			}

			Log.d(TAG, "Purchase successful.");

			// Only the three donation SKUs set premium; a purchase of any other id changes
			// nothing.
			if (purchase.getSku().equals(SKU_PREMIUM_SMALL) || purchase.getSku().equals(SKU_PREMIUM_MEDIUM)
					|| purchase.getSku().equals(SKU_PREMIUM_LARGE)) {
				Log.d(TAG, "Donated.");
				mIsPremium = true;
				// update UI accordingly
				showNormalText();
			}
		}
	};

	/** Verifies the developer payload of a purchase. */
	boolean verifyDeveloperPayload(Purchase purchse) {
		// A null payload gives false, because the literal is the receiver of equals.
		String payload = purchse.getDeveloperPayload();

		// the payload must be the fixed one sent when launching the purchase flow
		return "lasldfas".equals(payload);
	}
	
	/**
	 * Only makes the tip visible; the buttons keep whatever enabled state they had.
	 */
	protected void showProblemText() {
		TextView problemText = (TextView) findViewById(R.id.tip);
		problemText.setVisibility(View.VISIBLE);
	}

	/**
	 * Can run more than once, after the queries and after each purchase; each call sets the price
	 * labels again and replaces the click listeners.
	 */
	protected void showNormalText() {
		TextView problemText = (TextView) findViewById(R.id.tip);
		problemText.setVisibility(View.GONE);
		TextView congratText = (TextView) findViewById(R.id.donate_premium);
		congratText.setVisibility(mIsPremium?View.VISIBLE:View.GONE);
		mSmallDonateButton.setText(mSmallPrice);
		mSmallDonateButton.setOnClickListener(new OnClickListener() {
	
			@Override
			public void onClick(View view) {
				onDonateSmallButtonClicked(view);
			}
		});
		mMediumDonateButton.setText(mMediumPrice);
		mMediumDonateButton.setOnClickListener(new OnClickListener() {
	
			@Override
			public void onClick(View view) {
				onDonateMediumButtonClicked(view);
			}
		});
		mLargeDonateButton.setText(mLargePrice);
		mLargeDonateButton.setOnClickListener(new OnClickListener() {
	
			@Override
			public void onClick(View view) {
				onDonateLargeButtonClicked(view);
			}
		});
		// This runs after the listeners are set and overrides any earlier enableButtons call, so
		// premium users see the prices but cannot donate again.
		if (mIsPremium) disableButtons();
	}

	/*
	 * Disposes the billing helper.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Setting the field to null after dispose lets the price listener see that the activity is
		// gone.
		if (mIabHelper != null) mIabHelper.dispose();
		mIabHelper = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int id = item.getItemId();
		// Only the action bar's home/up item is handled, as a back press; any other item returns
		// false so the framework handles it.
		switch (id) {
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				handled = false;
				break;
		}
		return handled;
	}

	/**
	 * Called in onCreate before prices are known, when a purchase flow starts, and for premium
	 * users.
	 */
	private void disableButtons() {
		mSmallDonateButton.setEnabled(false);
		mMediumDonateButton.setEnabled(false);
		mLargeDonateButton.setEnabled(false);
	}

	private void enableButtons() {
		mSmallDonateButton.setEnabled(true);
		mMediumDonateButton.setEnabled(true);
		mLargeDonateButton.setEnabled(true);
	}
}
