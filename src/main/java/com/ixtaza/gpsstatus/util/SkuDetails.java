package com.ixtaza.gpsstatus.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store's billing service gives them, in JSON.
 */
public class SkuDetails {

	final String mSku;
	private final String mPrice;

	SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
	}

	public String getPrice() {
		return mPrice;
	}
}
