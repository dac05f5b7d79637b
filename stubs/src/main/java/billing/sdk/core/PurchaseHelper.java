/*
 * Stand-in for the SMS billing SDK (billing.sdk.core) that 008_obvilio calls, which no registry
 * serves. No message is sent, so every request answers unpaid through closePanel; only a test's
 * own call to setPaid(true) makes it answer paid through openPanel.
 */
package billing.sdk.core;

import javax.microedition.midlet.MIDlet;

public final class PurchaseHelper {

	private static boolean paid;

	private PurchaseHelper() {
	}

	/** For tests only: whether the following requests answer paid. */
	public static void setPaid(boolean answerPaid) {
		paid = answerPaid;
	}

	public static void requestPurchase(MIDlet midlet, int mode, String feeCode, String itemCode,
			PurchaseListener listener) {
		if (paid) {
			listener.openPanel(mode, itemCode);
		} else {
			listener.closePanel(mode, itemCode);
		}
	}
}
