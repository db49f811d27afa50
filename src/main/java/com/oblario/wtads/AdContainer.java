/*
 * A RelativeLayout that removes itself from its parent on request and then tells one optional
 * listener that it was dismissed.
 */
package com.oblario.wtads;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class AdContainer extends RelativeLayout {

	private DismissListener dismissListener;
	
	public static interface DismissListener {
		void onDismiss();
	}
	
	/**
	 * The view is detached before the listener runs, so the listener already sees it gone; the
	 * parent must be a non-null ViewGroup.
	 */
	public void dismiss() {
		ViewGroup parent = (ViewGroup)getParent();
		parent.removeView(this);
		if (dismissListener != null) {
			dismissListener.onDismiss();
		}
	}
	
	public void setDismissListener(DismissListener listener) {
		dismissListener = listener;
	}
	
	protected AdContainer(Context context) {
		super(context);
	}

}
