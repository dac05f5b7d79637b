/*
 * Stand-in for the SMS billing SDK (billing.sdk.core) that 008_obvilio calls, which no registry
 * serves: the callback a purchase request answers through.
 */
package billing.sdk.core;

public interface PurchaseListener {

	/** The purchase was paid. */
	void openPanel(int mode, String itemCode);

	/** The purchase was not paid. */
	void closePanel(int mode, String itemCode);
}
