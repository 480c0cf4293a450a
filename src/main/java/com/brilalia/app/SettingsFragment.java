/*
 * Settings screen built from R.xml.preferences. A custom adapter strips start padding from
 * category rows and hides empty icon frames on the other rows, and a click on show_log opens
 * LogActivity. While resumed, the fragment listens for preference changes and asks the running
 * service to reload its preferences after each one.
 */
package com.brilalia.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.brilalia.service.BrilaliaVpnService;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Walks depth-first through every ViewGroup below view. Each group with at least one child
	 * gets its start padding set to 0, while its top, end and bottom padding are kept. Plain views
	 * and empty groups are left unchanged.
	 */
	private void fixPaddingRecursive(View view) {
		if (!(view instanceof ViewGroup)) {
			return;
		}

		ViewGroup viewGroup = (ViewGroup) view;
		for (int i = 0, e = viewGroup.getChildCount(); i < e; i++) {
			fixPaddingRecursive(viewGroup.getChildAt(i));
			// From API 17 on, relative padding is used, so right-to-left layouts lose their start
			// side. Older versions zero the left padding instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) viewGroup.setPaddingRelative(0, viewGroup.getPaddingTop(), viewGroup.getPaddingEnd(), viewGroup.getPaddingBottom());
			else viewGroup.setPadding(0, viewGroup.getPaddingTop(), viewGroup.getPaddingRight(), viewGroup.getPaddingBottom());
		}
	}

	@Override
	public void onCreatePreferences(Bundle bundle, String rootKey) {
		addPreferencesFromResource(R.xml.preferences);
		Preference preference = findPreference("show_log");
		preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference clicked) {
				startActivityForResult(new Intent(getActivity(), LogActivity.class), 1);
				getActivity().overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
				// Returns false, which reports the click as not handled.
				return false;
			}
		});
	}

	@Override
	protected RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
		return new PreferenceGroupAdapter(preferenceScreen) {
			@SuppressLint("RestrictedApi")
			@Override
			public void onBindViewHolder(PreferenceViewHolder holder, int position) {
				super.onBindViewHolder(holder, position);
				Preference preference = getItem(position);
				// Category rows have their padding stripped. Other rows show icon_frame only when
				// preference.getIcon() is non-null.
				if (preference instanceof PreferenceCategory) {
					fixPaddingRecursive(holder.itemView);
				} else {
					View iconFrame = holder.itemView.findViewById(R.id.icon_frame);
					if (iconFrame != null) {
						iconFrame.setVisibility(preference.getIcon() != null ? View.VISIBLE : View.GONE);
					}
				}
			}
		};
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		// Any changed key triggers a reload, and nothing happens when no service instance is
		// running.
		BrilaliaVpnService vpnService = BrilaliaVpnService.getInstance();
		if (vpnService != null) {
			vpnService.reloadPreferences();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Registered in onResume and removed in onPause, so changes are tracked only while this
		// screen is in front.
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}
}
