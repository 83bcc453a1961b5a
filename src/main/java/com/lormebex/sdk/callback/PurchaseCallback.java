package com.lormebex.sdk.callback;

/**
 * The game's listener of a payment's end.
 */
public interface PurchaseCallback {
	/**
	 * @param orderId the paid order, where it is known
	 */
	void onPurchaseCompleted(String orderId);

	void onPurchaseCanceled();

	void onPurchaseError(int code, String message);
}
