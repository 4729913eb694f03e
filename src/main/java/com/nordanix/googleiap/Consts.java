package com.nordanix.googleiap;

/**
 * Values of the Market in-app billing protocol (API versions 1 and 2).
 */
public class Consts {
	/**
	 * The ordinals are the protocol's response codes, so the order must not change.
	 */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/**
		 * A code the protocol does not define counts as RESULT_ERROR.
		 */
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = ResponseCode.values();
			if (index < 0 || index >= values.length) {
				// For example, valueOf(7) and valueOf(-1) give RESULT_ERROR, and valueOf(0) gives
				// RESULT_OK.
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	/**
	 * The ordinals are the purchaseState values of the signed order data.
	 */
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED;

		/**
		 * An unknown state counts as CANCELED, so it never awards an item.
		 */
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = PurchaseState.values();
			if (index < 0 || index >= values.length) {
				// For example, valueOf(3) gives CANCELED.
				return CANCELED;
			}
			return values[index];
		}
	}

	public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;
}
