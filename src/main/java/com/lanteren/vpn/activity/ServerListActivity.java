/*
 * Lists the non-VIP servers from the stored remote server data and makes the tapped one the VPN's
 * current server before closing. If no server data is stored and no refresh is running, a refresh
 * is started. Integer events on EventBus then rebuild the list on code 1 or report failure on code
 * 2.
 */
package com.lanteren.vpn.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import app.prefs.RemoteConfig;

import com.lanteren.vpn.adapter.ServerListAdapter;
import com.lanteren.vpn.base.BaseActivity;
import com.lanteren.vpn.bean.ServerBean;
import com.lanteren.vpn.bean.ServerGroup;
import com.lanteren.vpn.utils.AppUtils;
import com.lanteren.vpn.utils.ServerEntry;
import com.lanteren.vpn.utils.ServerListLoader;
import com.lanteren.vpn.utils.VpnManager;

import free.vpn.unblock.proxy.hypernet.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ServerListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView listView;
    /**
     * Filtered list backing the adapter. prepareList replaces it with a new list each time, and
     * ListView positions index straight into it.
     */
    private List<ServerBean> servers;
    private ServerListAdapter serverAdapter;

    /**
     * Parses the stored server data and keeps only entries whose isVip() is false. A null group or
     * null server list yields an empty list rather than null.
     */
    private void prepareList() {
        ServerGroup serverGroup = AppUtils.parseServers(RemoteConfig.getString("server_data_key", ""));
        servers = new ArrayList<ServerBean>();
        if (serverGroup != null && serverGroup.getServers() != null) {
            for (ServerBean bean : serverGroup.getServers()) {
                if (!bean.isVip()) {
                    servers.add(bean);
                }
            }
        }
    }

    private void initViews() {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView = findViewById(R.id.list_view);
        // A refresh starts only if none is already running and the stored data is empty, so
        // opening the screen repeatedly does not stack refreshes.
        if (!ServerListLoader.getInstance().refreshing && TextUtils.isEmpty(RemoteConfig.getString("server_data_key", ""))) {
            ServerListLoader.getInstance().refreshServerList(false);
        }
    }

    private void setupAdapter() {
        prepareList();
        serverAdapter = new ServerListAdapter();
        serverAdapter.setServers(servers);
        listView.setOnItemClickListener(this);
        listView.setAdapter(serverAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_list);

        initViews();
        setupAdapter();

        // Registered after setupAdapter because the event handler uses serverAdapter and servers.
        // The matching unregister is in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRefreshServerData(Integer integer) {
        // Code 1 rebuilds the filtered list and reattaches the adapter. Code 2 only shows a
        // failure toast, and any other code is ignored.
        if (integer == 1) {
            prepareList();
            serverAdapter.setServers(servers);
            listView.setAdapter(serverAdapter);
            Toast.makeText(this, getString(R.string.refresh_success), Toast.LENGTH_SHORT).show();
        } else if (integer == 2) {
            Toast.makeText(this, getString(R.string.refresh_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps at or past the list size are ignored.
        if (position < servers.size()) {
            ServerBean sb = servers.get(position);
            ServerEntry entry = new ServerEntry();
            entry.name = sb.getDisplayName();
            entry.countryCode = sb.getCountryCode();
            entry.serverKey = sb.getServerKey();
            // Entries here are always marked non-VIP, matching the filter in prepareList.
            entry.vip = false;
            entry.profile = VpnManager.getInstance().createProfile(sb.getServerKey());

            VpnManager.getInstance().setServer(entry);
            finish();
        }
    }
}
