/*
 * onMeasure measures every child, with margins when the child has MarginLayoutParams. flow then
 * places the children in rows and returns the height. The same flow routine serves measuring
 * (layout false) and onLayout (layout true), so measured size and placement always agree.
 * usedWidth is written by flow and read right after by onMeasure.
 */
package com.teldaza.hellohsk.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/** Lays its children out left to right, starting a new row when the width is used up. */
public class FlowLayout extends ViewGroup {
	/**
	 * Right edge of the widest row plus right padding, as found by the last flow pass.
	 */
	private int usedWidth;

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			if (c.getLayoutParams() instanceof MarginLayoutParams) {
				measureChildWithMargins(c, widthSpec, 0, heightSpec, 0);
			} else {
				measureChild(c, widthSpec, heightSpec);
			}
		}
		// An unspecified width becomes Integer.MAX_VALUE / 2, so all children fit on one row and
		// adding a child's width stays clear of int overflow.
		int width = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE / 2
				: MeasureSpec.getSize(widthSpec);
		int height = flow(width, false);
		setMeasuredDimension(resolveSize(usedWidth, widthSpec), resolveSize(height, heightSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Lays out against the width actually given, r - l, which can differ from the measured
		// width.
		flow(r - l, true);
	}

	/** Places the visible children in rows within width (laying them out when layout is set); returns the height. */
	private int flow(int width, boolean layout) {
		int left = getPaddingLeft(), x = left, y = getPaddingTop(), rowHeight = 0, right = width - getPaddingRight();
		usedWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			// GONE children take no space. INVISIBLE ones still hold their slot.
			if (c.getVisibility() == GONE) {
				continue;
			}
			int ml = 0, mt = 0, mr = 0, mb = 0;
			if (c.getLayoutParams() instanceof MarginLayoutParams) {
				MarginLayoutParams p = (MarginLayoutParams) c.getLayoutParams();
				ml = p.leftMargin;
				mt = p.topMargin;
				mr = p.rightMargin;
				mb = p.bottomMargin;
			}
			int w = c.getMeasuredWidth(), h = c.getMeasuredHeight();
			// Wraps only when the row already has a child (x > left), so a child wider than the
			// row sits alone on its own row. Example with left 0, right 100 and widths 40, 40, 40:
			// x runs 0, 40, 80; the third child needs 120 > 100, so it starts a new row at x 0.
			if (x > left && x + ml + w + mr > right) {
				x = left;
				y += rowHeight;
				rowHeight = 0;
			}
			if (layout) {
				c.layout(x + ml, y + mt, x + ml + w, y + mt + h);
			}
			x += ml + w + mr;
			// A row is as tall as its tallest child, margins included.
			rowHeight = Math.max(rowHeight, mt + h + mb);
			usedWidth = Math.max(usedWidth, x + getPaddingRight());
		}
		// With no visible children this is just the top plus the bottom padding.
		return y + rowHeight + getPaddingBottom();
	}
}
