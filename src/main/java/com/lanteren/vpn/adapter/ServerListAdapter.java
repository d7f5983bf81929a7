/*
 * Backs a list of servers with one row per ServerBean and marks the row whose display name matches
 * the server VpnManager currently holds. setServers supplies the list, and resetCurrentServerName
 * and refreshCurrentServerName recompute the highlighted name in currentServerName. Each time a
 * row is drawn, getView reads the list, that name and the live connection state.
 */
package com.lanteren.vpn.adapter;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanteren.vpn.base.BaseApplication;
import com.lanteren.vpn.bean.ServerBean;
import com.lanteren.vpn.utils.FlagUtil;
import com.lanteren.vpn.utils.VpnManager;

import free.vpn.unblock.proxy.hypernet.R;

import java.util.List;

public class ServerListAdapter extends BaseAdapter {
    private List<ServerBean> servers;
    /**
     * Compared with equals in getView, so a null here would throw once the VPN is connecting or
     * connected.
     */
    public String currentServerName;

    public ServerListAdapter() {
        resetCurrentServerName();
    }

    public void resetCurrentServerName() {
        if (VpnManager.getInstance().getServer() == null) {
            currentServerName = BaseApplication.getInstance().getString(R.string.server_name_default);
        } else {
            currentServerName = VpnManager.getInstance().getServer().name;
        }
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getView and getItem are not reached before setServers is
        // called.
        return this.servers == null ? 0 : this.servers.size();
    }

    @Override
    public Object getItem(int position) {
        return this.servers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressLint({"ResourceAsColor"})
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_server_list, null);
            viewHolder.serverNameView =  view.findViewById(R.id.server_name);
            viewHolder.serverIconView =  view.findViewById(R.id.server_icon);
            viewHolder.selectionView =  view.findViewById(R.id.selection);
            viewHolder.serverItemView =  view.findViewById(R.id.server_item);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        ServerBean item = this.servers.get(position);
        // Rows named with the default label get the default icon even when a flag exists for their
        // country code.
        Drawable drawable = FlagUtil.getFlagDrawable(viewGroup.getContext(), item.getCountryCode());
        if (drawable == null || item.getDisplayName().equals(BaseApplication.getInstance().getString(R.string.server_name_default))) {
            viewHolder.serverIconView.setImageResource(R.drawable.icon_default);
        } else {
            viewHolder.serverIconView.setImageDrawable(drawable);
        }
        if (TextUtils.isEmpty(item.getCountryCode())) {
            viewHolder.serverNameView.setText(viewGroup.getContext().getString(R.string.server_name_default));
        } else {
            viewHolder.serverNameView.setText(item.getDisplayName());
        }

        // The check mark appears only while connecting or connected; when disconnected every row
        // shows the plain marker whatever name is stored.
        if ((VpnManager.getInstance().isConnected() || VpnManager.getInstance().isConnecting()) && this.currentServerName.equals(item.getDisplayName())) {
            viewHolder.selectionView.setImageResource(R.drawable.selection_1);
        } else {
            viewHolder.selectionView.setImageResource(R.drawable.selection);
        }
        return view;
    }


    class ViewHolder {
        private ImageView selectionView;
        private ImageView serverIconView;
        private TextView serverNameView;
        private RelativeLayout serverItemView;

    }

    /**
     * Stores the caller's list without notifying observers; call notifyDataSetChanged afterwards
     * to redraw.
     */
    public void setServers(List<ServerBean> servers) {
        this.servers = servers;
    }


    /**
     * Disconnected callers get an empty name, which together with the connection check in getView
     * clears the highlight. Connected callers get the same value resetCurrentServerName would
     * compute, and the list redraws in both cases.
     */
    public void refreshCurrentServerName(boolean isConnected) {
        currentServerName = "";
        if (isConnected) {
            if (VpnManager.getInstance().getServer() == null) {
                currentServerName = BaseApplication.getInstance().getString(R.string.server_name_default);
            } else {
                currentServerName = VpnManager.getInstance().getServer().name;
            }
        }
        notifyDataSetChanged();
    }
}
