/*
 * Feeds a list view with the VPN agent's servers of the one type given at construction, two text
 * lines per row: the server's flag text, then its delay. The list is fetched when the adapter is
 * built and again on reload, which also redraws the view; changes in the agent between those calls
 * are not seen.
 */
package com.zentetro.vpnsecurity.privacy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.allconnected.lib.VpnAgent;
import co.allconnected.lib.model.ServerType;
import co.allconnected.lib.model.VpnServer;

import java.util.List;

/**
 * The VPN SDK's server list of one type: a row shows the server's country and its delay.
 */
public class ServerAdapter extends BaseAdapter {
    private final Context context;
    private final ServerType serverType;
    private List<VpnServer> servers;

    public ServerAdapter(Context context, ServerType serverType) {
        this.context = context;
        this.serverType = serverType;
        servers = VpnAgent.getInstance(context).getServers(serverType);
    }

    /** Takes the SDK's current list. */
    public void reload() {
        servers = VpnAgent.getInstance(context).getServers(serverType);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return servers.size();
    }

    @Override
    public Object getItem(int position) {
        return servers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when a reload reorders the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Only inflates when no recycled row is given; a reused row is simply refilled.
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        VpnServer server = servers.get(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(server.flag);
        String delay = "";
        // Only type 0 gets delay text: a negative delay shows "-" and 85 shows "85 ms"; any other
        // type leaves the second line blank.
        if (server.type == 0) {
            delay = server.delay < 0 ? "-" : server.delay + " ms";
        }
        ((TextView) view.findViewById(android.R.id.text2)).setText(delay);
        return view;
    }
}
