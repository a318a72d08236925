/*
 * Lists the kinds of timer progress; loading is the only kind defined.
 */
package com.melrito.mobile.activity.edit.view.custom_progress;

public class SnapsTimerProgressViewFactory {
	public enum eTimerProgressType {
		PROGRESS_TYPE_LOADING
	}
}
