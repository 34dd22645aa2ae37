/*
 * Wraps the billing service's remote interface in steps that a caller runs in order. startSetup
 * binds the service and tells its listener whether in-app items are supported. queryInventoryAsync
 * then fills an Inventory on a worker thread and posts the result to the main thread.
 * launchPurchaseFlow starts the store's buy screen, whose outcome comes back through
 * handleActivityResult. mService is the shared state: connecting sets it, a disconnect or dispose
 * clears it, and every call reads it. A queried or newly bought purchase enters an Inventory, or
 * reaches a listener as bought, only after verifyPurchase accepts its signature.
 */
package com.ixtaza.gpsstatus.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing through the store's billing service (version 3): binds the service, asks it for
 * the products' details and the owned purchases, and runs the purchase flow. A purchase counts only
 * when its signature verifies against the app's public key.
 */
public class IabHelper {

	private static final String TAG = IabHelper.class.getSimpleName();

	public static final int BILLING_RESPONSE_RESULT_OK = 0;

	// The helper's own failure codes, beside the store's response codes.
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_SERVICE_UNAVAILABLE = -1006;

	/**
	 * Every service call passes this version, and setup succeeds only when isBillingSupported
	 * answers 0 for it and the inapp type.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Bound to the main looper, so queryInventoryAsync's listener runs on the UI thread although
	 * the query itself runs on its own thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Null until onServiceConnected, and null again after a disconnect or dispose; queryInventory
	 * reads it once into a local so the null check and the calls use the same reference.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Request code and listener of the latest purchase flow; handleActivityResult matches results
	 * against them, and each new flow replaces both.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * @param base64PublicKey the app's public key, against which the purchases' signatures are
	 *                        verified
	 */
	public IabHelper(Context context, String base64PublicKey) {
		// Binding, unbinding and package lookups all go through the application context, whose
		// lifetime is not tied to the calling activity.
		mContext = context.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	/** Binds the store's billing service; the listener hears whether in-app billing can be used. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// On a successful bind, setup finishes only in onServiceConnected, so the listener is
		// called later on the main thread and not inside startSetup.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// Starts as unavailable so a null binder reports -1006; a RemoteException gives
				// -1001, and otherwise the service's own code is kept, where only 0 counts as
				// success.
				int response = IABHELPER_SERVICE_UNAVAILABLE;
				try {
					if (mService != null) {
						response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					}
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				listener.onIabSetupFinished(new IabResult(response,
						response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "In-app billing unavailable."));
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The explicit package limits the bind to the store app's billing service; newer platform
		// versions refuse implicit service intents.
		intent.setPackage("com.android.vending");
		// When bindService returns false no connection callback will follow, so the failure is
		// reported at once and the connection dropped, which leaves dispose nothing to unbind.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(IABHELPER_SERVICE_UNAVAILABLE, "Billing service unavailable."));
		}
	}

	/** Queries the owned purchases only. */
	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	/**
	 * Queries the owned purchases and, when querySkuDetails is true, the details of the given SKUs,
	 * on a background thread; the listener is called on the main thread.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus,
									final QueryInventoryFinishedListener listener) {
		// The service calls are synchronous remote calls, so they run on a new thread per query
		// and hand the result back through mHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A new Inventory per query; on an error the listener still receives it, holding
				// whatever was added before the error.
				final Inventory inventory = new Inventory();
				IabResult result;
				try {
					// Passing null skips the SKU details step, so only owned purchases are read.
					int response = queryInventory(inventory, querySkuDetails ? skus : null);
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Inventory refreshed." : "Error refreshing inventory.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final IabResult finalResult = result;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inventory);
					}
				});
			}
		}).start();
	}

	private int queryInventory(Inventory inventory, List<String> skus) throws RemoteException, JSONException {
		IInAppBillingService service = mService;
		if (service == null) {
			return IABHELPER_SERVICE_UNAVAILABLE;
		}
		Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
		// A non-zero store code is returned as is, so the caller's IabResult carries the store's
		// own code.
		int response = owned.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return response;
		}
		ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		// The two lists run in parallel, so the signature at index i belongs to the purchase at
		// index i. A purchase that fails verification is logged and left out instead of failing
		// the query: two purchases, one with a bad signature, give an inventory of one purchase
		// and result 0.
		for (int i = 0; i < purchases.size(); i++) {
			if (verifyPurchase(purchases.get(i), signatures.get(i))) {
				inventory.addPurchase(new Purchase(purchases.get(i)));
			} else {
				Log.w(TAG, "Purchase signature verification failed; the purchase is not counted.");
			}
		}
		// Purchases are already in place; without SKUs the query ends here as a success.
		if (skus == null) {
			return BILLING_RESPONSE_RESULT_OK;
		}
		Bundle query = new Bundle();
		// The Bundle needs an ArrayList, so the caller's List is copied into one.
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
		response = details.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return response;
		}
		// Each details JSON becomes a SkuDetails keyed by its productId; a SKU the store omits
		// gets no entry, so Inventory.getSkuDetails returns null for it.
		for (String json : details.getStringArrayList("DETAILS_LIST")) {
			inventory.addSkuDetails(new SkuDetails(json));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Asks the store for a buy intent and starts it for result with the request code; the result
	 * reaches the listener through handleActivityResult. A refusal reaches the listener at once.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
								   OnIabPurchaseFinishedListener listener, String developerPayload) {
		// These are stored before the service call so the returning result can be matched; they
		// stay set even when the start fails.
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		IabResult result;
		try {
			Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
			int response = buy.getInt("RESPONSE_CODE");
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
				// The outcome arrives in the activity's onActivityResult under requestCode, and
				// the activity must pass it on to handleActivityResult; the empty fill-in Intent
				// and zero flags add nothing to the sender's intent.
				activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy item.");
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
		} catch (IntentSender.SendIntentException e) {
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		}
		// A refused buy, a RemoteException and a failed send each reach the listener
		// synchronously, with a null purchase.
		listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Takes the result of the purchase flow: returns false for another request code, else reports
	 * the verified purchase or a failure to the purchase listener and returns true.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// False tells the activity the result is not a billing result, either because no flow is
		// pending or because the request code differs.
		if (mPurchaseListener == null || requestCode != mRequestCode) {
			return false;
		}
		IabResult result;
		Purchase purchase = null;
		// A missing RESPONSE_CODE extra counts as 0, so success then depends on resultCode and the
		// signature check.
		int response = data == null ? IABHELPER_BAD_RESPONSE
				: data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		// The checks run in this order: no data, cancelled, store error, signature, parse; the
		// first one that fails sets the result. For example, RESULT_OK with RESPONSE_CODE 0 and a
		// signature that does not verify gives -1003 and a null purchase.
		if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in purchase result.");
		} else if (resultCode != Activity.RESULT_OK) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase cancelled.");
		} else if (response != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(response, "Problem purchasing item.");
		} else {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			if (!verifyPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			} else {
				try {
					purchase = new Purchase(purchaseData);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		// The listener stays registered, so a later result with the same request code is handled
		// again.
		mPurchaseListener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/** True when the signature is the app key's SHA1withRSA signature of the data. */
	private boolean verifyPurchase(String signedData, String signature) {
		// Empty or null data or signature never verifies, which covers an absent extra or list
		// entry.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			// The Base64 public key is decoded and parsed as an X.509 key spec on every call.
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			Log.w(TAG, "Signature verification failed: " + e);
			return false;
		}
	}

	/** Unbinds the billing service. */
	public void dispose() {
		// Unbinds only when the bind in startSetup succeeded. Afterwards queries report -1006, and
		// with the purchase listener cleared a late purchase result returns false.
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}
}
