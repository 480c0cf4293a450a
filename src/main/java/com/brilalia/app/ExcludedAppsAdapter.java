/*
 * Shows installed apps with a checkbox marking whether each one is excluded, while the exclusion
 * set itself lives in ExcludedAppsActivity. Binding copies an AppInfo into a holder and asks the
 * activity for that app's state. A tap hands the bound package name and the shown label to the
 * activity's toggleApp, then rebinds that row so the checkbox follows the new state.
 */
package com.brilalia.app;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ExcludedAppsAdapter extends RecyclerView.Adapter<ExcludedAppsAdapter.ExcludedAppHolder> {
    public static class AppInfo {
        AppInfo(CharSequence label, Drawable icon, String packageName) {
            this.label = label;
            this.icon = icon;
            this.packageName = packageName;
            // Lower-case copy of the label, computed once per app at construction; label must be
            // non-null here.
            this.lowerLabel = label.toString().toLowerCase();
        }
        final CharSequence label;
        final Drawable icon;
        final String packageName;
        final String lowerLabel;
    }

    final ExcludedAppsActivity activity;
    /**
     * Held by reference, so changes its owner makes to this list need an adapter notify call to
     * appear.
     */
    final List<AppInfo> apps;

    public ExcludedAppsAdapter(ExcludedAppsActivity activity, List<AppInfo> apps) {
        this.activity = activity;
        this.apps = apps;
    }

    @Override
    public ExcludedAppHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.excluded_apps_item, parent, false);
        return new ExcludedAppHolder(v);
    }

    public class ExcludedAppHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final ImageView iconView;
        final ImageView checkIcon;
        /**
         * Set on each bind, so a click on a recycled holder targets the app it currently shows.
         */
        String packageName;
        ExcludedAppHolder(View v) {
            super(v);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.toggleApp(packageName, nameText.getText());
                    // Rebinding this row rereads isExcluded and swaps the checkbox image.
                    ExcludedAppsAdapter.this.notifyItemChanged(getAdapterPosition());
                }
            });
            nameText = v.findViewById(R.id.name);
            iconView = v.findViewById(R.id.image);
            checkIcon = v.findViewById(R.id.img_selected);
        }
    }

    @Override
    public void onBindViewHolder(ExcludedAppHolder holder, int position) {
        AppInfo ai = apps.get(position);
        holder.nameText.setText(ai.label);
        holder.iconView.setImageDrawable(ai.icon);
        holder.packageName = ai.packageName;
        // Exclusion is asked of the activity on every bind rather than stored in AppInfo, so the
        // row reflects toggles made since the list was built.
        boolean isExcluded = activity.isExcluded(ai.packageName);
        holder.checkIcon.setImageResource(isExcluded ? R.drawable.checkbox_marked_outline_red : R.drawable.checkbox_blank_outline_gray);
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

}
