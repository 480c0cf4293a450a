/*
 * Shows a three-state connection slider: the int state picks a background drawable and a knob
 * gravity, while taps and horizontal swipes report a requested on or off to the OnSlideListener.
 * Gestures never change the state themselves; the display changes only through setState.
 */
package com.brilalia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brilalia.app.R;

public class ConnectionSlider extends FrameLayout
{
	ImageView backgroundImage;
	ImageView knobImage;

	/**
	 * Negative shows red with the knob at the start, zero shows orange centred, and positive shows
	 * green at the end.
	 */
	int state = -1;
	OnSlideListener listener;

	public interface OnSlideListener
	{
		public void onStateChanged(boolean slideOn);
	}

	public ConnectionSlider(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initViews(context);
	}

	public ConnectionSlider(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initViews(context);
	}

	public ConnectionSlider(Context context)
	{
		super(context);
		initViews(context);
	}

	public void initViews(Context context)
	{
		inflate(context, R.layout.view_connection_slider, this);

		backgroundImage = findViewById(R.id.connection_background);
		knobImage = findViewById(R.id.connection_knob);

		SliderTouchListener touchListener = new SliderTouchListener();
		setOnTouchListener(touchListener);
		setOnClickListener(touchListener);

		// This must run after both views are looked up, because setState writes to them.
		setState(-1);
	}

	private class SliderTouchListener implements OnTouchListener, OnClickListener
	{
		float startX;

		public boolean onTouch(View view, MotionEvent event)
		{
			int action = event.getAction();
			if(action == MotionEvent.ACTION_DOWN)
			{
				startX = event.getRawX();
			}
			else if(action == MotionEvent.ACTION_UP)
			{
				float shift = event.getRawX() - startX;
				// A move under 15 px counts as a tap and requests the opposite of off-or-not: from
				// -1 it reports true, and from 0 or 1 it reports false. Moves between 15 and 40 px
				// report nothing.
				if(Math.abs(shift) < 15)
				{
					listener.onStateChanged(state < 0);
				}
				else if(shift < -40)
				{
					// A left swipe only requests off when the state is not already negative.
					if(state < 0)
						return true;
					listener.onStateChanged(false);
				}
				else if(shift > 40)
				{
					if(state < 0)
						listener.onStateChanged(true);
				}
			}

			// Consuming every event keeps ACTION_UP coming, but it also stops touches from
			// producing onClick.
			return true;
		}

		public void onClick(View view)
		{
			listener.onStateChanged(state < 0);
		}
	}

	public int getState()
	{
		return state;
	}

	public void setConnectionSliderListener(OnSlideListener listener)
	{
		this.listener = listener;
	}

	public void setState(int state)
	{
		this.state = state;

		int gravity;

		if(state < 0)
		{
			backgroundImage.setImageResource(R.drawable.slider_red);
			gravity = Gravity.START | Gravity.CENTER_VERTICAL;
		}
		else if(state == 0)
		{
			backgroundImage.setImageResource(R.drawable.slider_orange);
			gravity = Gravity.CENTER;
		}
		else
		{
			backgroundImage.setImageResource(R.drawable.slider_green);
			gravity = Gravity.END | Gravity.CENTER_VERTICAL;
		}

		// The cast assumes the knob sits in a FrameLayout, and reassigning the params triggers
		// relayout.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) knobImage.getLayoutParams();
		params.gravity = gravity;
		knobImage.setLayoutParams(params);
	}
}
