/*
 * Turns a flag code into the drawable named "flag_" plus that code, falling back to flag_default
 * when the code is empty or no such drawable exists.
 */
package com.brilalia.widget;

import android.content.Context;
import android.text.TextUtils;

import com.brilalia.app.R;

public class FlagResolver
{
	public static int getFlagResource(Context context, String flag)
	{
		final int id = TextUtils.isEmpty(flag) ? 0
				: context.getResources().getIdentifier("flag_" + flag, "drawable", context.getPackageName());
		return id != 0 ? id : R.drawable.flag_default;
	}
}
