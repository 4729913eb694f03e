package com.nordanix.googleiap;

import android.text.TextUtils;
import android.util.Base64;

import com.nordanix.android.iap.Debug;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the Market's signed order data: the signature against the game's public key and the
 * nonce against the ones this process asked with.
 */
public class Security {
	/**
	 * The game's Market licensing key (base64 X.509), set through IAPJava event 19.
	 */
	public static String BASE64_ENCODED_PUBLIC_KEY = null;

	/**
	 * One generator for the process; each nonce it gives is kept until data carrying it is
	 * accepted.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Accessed only through the synchronized methods below, under the class lock.
	 */
	private static final HashSet<Long> sKnownNonces = new HashSet<Long>();

	public static class VerifiedPurchase {
		public Consts.PurchaseState purchaseState;
		public String notificationId;
		public String productId;
		public String orderId;
		public long purchaseTime;
		public String developerPayload;

		public VerifiedPurchase(Consts.PurchaseState purchaseState, String notificationId,
				String productId, String orderId, long purchaseTime, String developerPayload) {
			this.purchaseState = purchaseState;
			this.notificationId = notificationId;
			this.productId = productId;
			this.orderId = orderId;
			this.purchaseTime = purchaseTime;
			this.developerPayload = developerPayload;
		}
	}

	public static synchronized long generateNonce() {
		long nonce = RANDOM.nextLong();
		// Adding a value already in the set leaves the set unchanged.
		sKnownNonces.add(nonce);
		return nonce;
	}

	public static synchronized void removeNonce(long nonce) {
		sKnownNonces.remove(nonce);
	}

	private static synchronized boolean isNonceKnown(long nonce) {
		return sKnownNonces.contains(nonce);
	}

	/**
	 * Returns the orders of the signed data, or null when a signature is given and does not match
	 * the key, or when the data or its nonce is not ours. Unsigned data keeps only the orders that
	 * award nothing: a PURCHASED order counts only when its signature was verified.
	 */
	public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature) {
		if (signedData == null) {
			Debug.log("data is null");
			return null;
		}
		boolean verified = false;
		// A null or empty signature skips the check, and verified stays false.
		if (!TextUtils.isEmpty(signature)) {
			verified = verify(BASE64_ENCODED_PUBLIC_KEY, signedData, signature);
			if (!verified) {
				Debug.log("signature does not match data.");
				return null;
			}
		}

		long nonce;
		JSONArray orders;
		try {
			JSONObject data = new JSONObject(signedData);
			nonce = data.optLong("nonce");
			orders = data.optJSONArray("orders");
		} catch (JSONException e) {
			return null;
		}
		// An unknown nonce rejects the whole data, whether signed or not.
		if (!isNonceKnown(nonce)) {
			Debug.log("Nonce not found: " + nonce);
			return null;
		}

		ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
		try {
			// A missing orders array yields an empty list, and the nonce is still removed.
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				Consts.PurchaseState purchaseState = Consts.PurchaseState.valueOf(order.getInt("purchaseState"));
				// Unsigned PURCHASED orders are skipped rather than rejected; the data's other
				// orders still count.
				if (purchaseState == Consts.PurchaseState.PURCHASED && !verified) {
					continue;
				}
				// productId and purchaseTime are required; a missing one throws, and the whole
				// data is rejected with its nonce kept.
				purchases.add(new VerifiedPurchase(purchaseState,
						order.has("notificationId") ? order.getString("notificationId") : null,
						order.getString("productId"),
						order.optString("orderId", ""),
						order.getLong("purchaseTime"),
						order.has("developerPayload") ? order.getString("developerPayload") : null));
			}
		} catch (JSONException e) {
			Debug.log("JSON exception: ", e);
			return null;
		}
		// Removed only after every order parsed, so the same data is accepted at most once.
		removeNonce(nonce);
		return purchases;
	}

	/**
	 * SHA1withRSA over the data; a missing or malformed key verifies nothing.
	 */
	private static boolean verify(String base64PublicKey, String signedData, String signature) {
		try {
			byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Debug.log("Signature check failed: ", e);
			return false;
		}
	}
}
