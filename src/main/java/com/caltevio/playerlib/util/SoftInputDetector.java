package com.caltevio.playerlib.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches the activity's visible frame and reports when the soft keyboard appears or goes, with
 * the height it covers.
 */
public class SoftInputDetector {

	public interface OnSoftKeyPadListener {
		void onSoftKeyPadChanged(boolean visible, int height);
	}

	/**
	 * A covered height above this share of the screen is taken as the keyboard; less is a system
	 * bar.
	 */
	private static final float KEYPAD_RATIO = 0.15f;

	private final View rootView;
	private OnSoftKeyPadListener listener;
	private boolean visible = false;

	private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			Rect frame = new Rect();
			rootView.getWindowVisibleDisplayFrame(frame);
			int screenHeight = rootView.getRootView().getHeight();
			int height = screenHeight - frame.bottom;
			boolean nowVisible = height > screenHeight * KEYPAD_RATIO;

			if (nowVisible != visible) {
				visible = nowVisible;
				if (listener != null) {
					listener.onSoftKeyPadChanged(visible, visible ? height : 0);
				}
			}
		}
	};

	public SoftInputDetector(Activity activity) {
		rootView = activity.getWindow().getDecorView();
	}

	public void setOnSoftInputListener(OnSoftKeyPadListener listener) {
		this.listener = listener;
	}

	public void startDetect() {
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}

	public void stopDetect() {
		rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
	}
}
