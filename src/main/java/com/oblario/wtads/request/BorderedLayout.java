/*
 * Builds a dark panel that attaches to a parent at full width and draws a lighter one-pixel line
 * across its top. Callers place it with attachTo, then position children with addAligned using a
 * RelativeLayout rule.
 */
package com.oblario.wtads.request;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class BorderedLayout extends RelativeLayout {

	private int backgroundColor = Color.argb(255, 35, 35, 35);
	
	public final int padding = 20;
	
	/**
	 * Reused on each draw so onDraw allocates nothing.
	 */
	private Rect borderRect = new Rect();
	private Paint borderPaint = new Paint();
	
	public BorderedLayout(Context context) {
		super(context);
		this.setBackgroundColor(backgroundColor);
	}
	
	public void attachTo(ViewGroup layout)
	{
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
			    ViewGroup.LayoutParams.MATCH_PARENT,
			    ViewGroup.LayoutParams.WRAP_CONTENT);
		
		this.setPadding(padding, padding, padding, padding);
		// Bottom alignment is added only when the parent is a RelativeLayout, which is where such
		// rules take effect.
		if (layout instanceof RelativeLayout)
			rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		
		layout.addView(this, rlp);	
	}
	
	public void addAligned(View v, int rule)
	{
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
			    ViewGroup.LayoutParams.WRAP_CONTENT,
			    ViewGroup.LayoutParams.WRAP_CONTENT);
		
		rlp.addRule(rule);
		this.addView(v, rlp);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		// Draw a one-pixel line along the top edge
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(Color.argb(255, 65, 65, 65));
		borderPaint.setStrokeWidth(1);
		this.getLocalVisibleRect(borderRect);
		// Rect right is exclusive, so shrinking it keeps the stroke inside the view; setting
		// bottom to top then gives a zero-height rect, which draws as a line.
		borderRect.right--;
		borderRect.bottom = borderRect.top;
		canvas.drawRect(borderRect, borderPaint);
	}
}
