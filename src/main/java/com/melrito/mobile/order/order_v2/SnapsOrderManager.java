package com.melrito.mobile.order.order_v2;

/**
 * The order flow is not part of this app slice, so no order is ever paused.
 */
public class SnapsOrderManager {
	/** Why the current order is paused ("" when none is). */
	public static String getSnapsOrderStatePauseCode() {
		return "";
	}
}
