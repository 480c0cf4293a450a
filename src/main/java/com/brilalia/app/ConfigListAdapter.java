/*
 * Lists the saved configuration files in a RecyclerView behind one fixed first row that stands for
 * no custom configuration. Row positions are offset by one, so position p maps to configFiles[p -
 * 1] and position 0 maps to the empty config name. Tapping a row stores that name as the selected
 * config on the VPN service singleton and leaves the screen. The edit icon opens
 * ConfigEditorActivity for the file, and binding reads the current selection from the same service
 * to place the check mark.
 */
package com.brilalia.app;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilalia.service.BrilaliaVpnService;
import com.brilalia.config.ConfigFiles;

import java.io.File;

public class ConfigListAdapter extends RecyclerView.Adapter<ConfigListAdapter.ConfigHolder> {
    /**
     * May be null; getItemCount then reports just the fixed first row.
     */
    private File[] configFiles;
    private Activity activity;

    public ConfigListAdapter(Activity activity, File[] configFiles) {
        this.activity = activity;
        this.configFiles = configFiles;
    }

    @Override
    public ConfigHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.config_list_item, parent, false);
        return new ConfigHolder(v);
    }

    public class ConfigHolder extends RecyclerView.ViewHolder {
        final TextView serverNameText;
        final ImageView selectedIcon;
        final ImageView editIcon;
        public ConfigHolder(View v) {
            super(v);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Position 0 leaves name empty, which selects the fixed first row; position 2,
                    // for example, picks configFiles[1].
                    int index = getAdapterPosition();
                    String name = "";
                    if (index >= 1) {
                        name = ConfigFiles.configNameFromFileName(configFiles[index - 1].getName());
                    }
                    BrilaliaVpnService.getInstance().setSelectedConfig(name);
                    activity.onBackPressed();
                }
            });

            serverNameText = v.findViewById(R.id.textView);
            selectedIcon = v.findViewById(R.id.img_selected);
            editIcon = v.findViewById(R.id.img_edit);
            v.findViewById(R.id.img_edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Subtracting one makes the fixed first row -1, so an edit tap there does
                    // nothing; its icon is also hidden in onBindViewHolder.
                    int index = getAdapterPosition() - 1;
                    if (index >= 0) {
                        Intent intent = new Intent(activity, ConfigEditorActivity.class);
                        intent.putExtra("file", configFiles[index].getAbsolutePath());
                        // Started for a result with request code 1, so the editor's outcome comes
                        // back to the hosting activity's result handler.
                        activity.startActivityForResult(intent, 1);
                        activity.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                    }
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(ConfigHolder holder, int position) {
        String selectedConfig = BrilaliaVpnService.getInstance().getSelectedConfig();
        String configName;
        if (position < 1) {
            configName = "";
            holder.serverNameText.setText("Use Shieldway's Servers");
        } else {
            configName = ConfigFiles.configNameFromFileName(configFiles[position - 1].getName());
            holder.serverNameText.setText(configName);
        }
        // Row 0 compares against the empty name, so it is marked when the selected config is the
        // empty name.
        boolean isSelected = selectedConfig.equals(configName);
        holder.selectedIcon.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);

        // Only file rows can be edited, so the fixed first row hides its edit icon.
        holder.editIcon.setVisibility((position < 1) ? View.INVISIBLE : View.VISIBLE);
    }

    public void setConfigFiles(File[] configFiles) {
        // Replaces the array and redraws every row, since file positions may all shift.
        this.configFiles = configFiles;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return 1 + (configFiles == null ? 0 : configFiles.length);
    }
}
