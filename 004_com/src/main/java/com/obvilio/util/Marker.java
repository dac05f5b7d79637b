/*
 * A final class whose only constructor ignores its flag, so instances carry no state.
 */
package com.obvilio.util;

public final class Marker {
	public Marker(boolean param) {
	}
}
