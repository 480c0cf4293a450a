/*
 * Adds a "+" button after the inflated children and starts closed. Each tap shows or hides all
 * other children together, based on whether the first child is visible.
 */
package com.brilalia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

// Vertical menu: the inflated items, then a "+" toggle that shows or hides them.
public class FloatingActionMenu extends LinearLayout
{
	public FloatingActionMenu(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		final Button toggle = new Button(getContext());
		toggle.setText("+");
		toggle.setOnClickListener(v -> setOpened(getChildAt(0).getVisibility() != VISIBLE));
		addView(toggle);
		close(false);
	}

	/**
	 * The pre-decrement starts at count minus two, so with three items and the toggle the loop
	 * visits indices 2, 1 and 0.
	 */
	void setOpened(boolean open)
	{
		// every child but the toggle, which is last
		for (int i = getChildCount() - 1; --i >= 0; )
			getChildAt(i).setVisibility(open ? VISIBLE : GONE);
	}

	public void close(boolean animate)
	{
		setOpened(false);
	}
}
