package com.melrito.mobile.order.order_v2.datas;

/**
 * Why an order was paused.
 */
public class SnapsOrderState {
	/** The order was paused because the app went away. */
	public static final String PAUSE_APPLICATION = "PAUSE_APPLICATION";
}
