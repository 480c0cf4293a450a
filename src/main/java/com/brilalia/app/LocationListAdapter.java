/*
 * Renders server locations with a flag, name, last ping and selection mark, colouring the ping
 * with thresholds taken from a server list response. Each bind stores its ServerEntry in the
 * holder. A tap sends that entry's id to the VPN service singleton as the selected server and then
 * leaves the screen.
 */
package com.brilalia.app;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilalia.service.ServerListFetcher;
import com.brilalia.service.BrilaliaVpnService;
import com.brilalia.widget.FlagResolver;

import java.util.List;

public class LocationListAdapter extends RecyclerView.Adapter<LocationListAdapter.LocationHolder> {
    private List<ServerEntry> servers;
    private ServerListFetcher.ServerListResponse pingThresholds; 
    private LocationListActivity activity;
    public static class ServerEntry {
        String id;
        String name;
        String flag;
        boolean selected;
        /**
         * -1 marks a ping not yet measured; onBindViewHolder shows it as empty text.
         */
        int ping = -1;
    }

    public LocationListAdapter(LocationListActivity activity, ServerListFetcher.ServerListResponse pingThresholds, List<ServerEntry> servers) {
        this.activity = activity;
        this.servers = servers;
        this.pingThresholds= pingThresholds;
    }

    @Override
    public LocationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.location_list_item, parent, false);
        return new LocationHolder(v);
    }

    public class LocationHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final TextView pingText;
        final ImageView flagIcon;
        final ImageView selectedIcon;
        ServerEntry server;
        LocationHolder(View v) {
            super(v);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BrilaliaVpnService svc = BrilaliaVpnService.getInstance();
                    // No selection is made and the screen stays open when no service instance
                    // exists.
                    if (svc != null) {
                        svc.setSelectedServer(server.id);
                        activity.onBackPressed();
                    }
                }
            });

            nameText = v.findViewById(R.id.server_name);
            pingText = v.findViewById(R.id.txt_ping);
            flagIcon = v.findViewById(R.id.flag);
            selectedIcon = v.findViewById(R.id.img_selected);
        }
    }

    @Override
    public void onBindViewHolder(LocationHolder holder, int position) {
        ServerEntry sc = servers.get(position);
        holder.nameText.setText(sc.name);
        holder.flagIcon.setImageResource(FlagResolver.getFlagResource(holder.flagIcon.getContext(), sc.flag));
        // GONE rather than INVISIBLE, so unselected rows reserve no space for the icon.
        holder.selectedIcon.setVisibility(sc.selected ? View.VISIBLE : View.GONE);
        int ping = sc.ping;
        String pingText = ping == -1 ? "" : String.format("%d ms", ping);
        holder.pingText.setText(pingText);
        // Below pingThreshold1 is green, below pingThreshold2 orange, anything else red; with the
        // parser's defaults of 100 and 250, a 180 ms ping shows orange.
        int pingColor = ping < pingThresholds.pingThreshold1 ? R.color.brilalia_green :
                (ping < pingThresholds.pingThreshold2 ? R.color.brilalia_orange : R.color.brilalia_red);
        holder.pingText.setTextColor(activity.getResources().getColor(pingColor));

        // The click handler reads this field, so it must match the row just bound.
        holder.server = sc;
    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty rather than failing.
        return servers == null ? 0 : servers.size();
    }
}
