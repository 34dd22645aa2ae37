package com.ixtaza.gpsstatus.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, from the purchase data (JSON) that the store's billing service signed.
 */
public class Purchase {

	private final String mSku;
	private final String mDeveloperPayload;

	Purchase(String purchaseData) throws JSONException {
		JSONObject o = new JSONObject(purchaseData);
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}
}
