package com.caltevio.playerlib.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Frees a finished screen's view tree so that its drawables and views can be collected.
 */
public class RecycleUtils {

	/**
	 * Unbinds the view's drawables, then walks a ViewGroup's children and removes them. An
	 * AdapterView's children belong to its adapter, so they are walked but not removed.
	 */
	public static void recursiveRecycle(View root) {
		if (root == null)
			return;

		root.setBackground(null);
		if (root instanceof ImageView) {
			((ImageView) root).setImageDrawable(null);
		}

		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				recursiveRecycle(group.getChildAt(i));
			}
			if (!(root instanceof AdapterView)) {
				group.removeAllViews();
			}
		}
	}
}
