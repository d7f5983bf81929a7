/*
 * Shows the servers in two swipeable tabs, PREMIUM and FREE, each a standalone ListView placed in
 * a ViewPager. A tap makes that server the VPN's selection, but users without the is_vip flag are
 * sent to the subscription screen for gated entries. Free entries come from the parsed group's
 * servers and premium ones from its backup servers. While a list is scrolled away from its top,
 * its listeners ask the view two levels up not to intercept touches, so the list keeps the
 * gesture. EventBus Integer events reload the lists on 1, report failure on 2, and redraw rows on
 * 101, 103 or 104.
 */
package com.lanteren.vpn.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.prefs.RemoteConfig;

import com.google.android.material.tabs.TabLayout;
import com.lanteren.vpn.adapter.ServerListAdapter;
import com.lanteren.vpn.adapter.ServerViewPagerAdapter;
import com.lanteren.vpn.bean.ServerBean;
import com.lanteren.vpn.bean.ServerGroup;
import com.lanteren.vpn.utils.AppUtils;
import com.lanteren.vpn.utils.ServerEntry;
import com.lanteren.vpn.utils.ServerListLoader;
import com.lanteren.vpn.utils.VpnManager;

import free.vpn.unblock.proxy.hypernet.R;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ServerListFragment extends Fragment {

    /**
     * Lists from the last successful parse. Both stay null until one succeeds, and the click
     * handlers index into them by row position.
     */
    private List<ServerBean> freeServers, premiumServers;
    private ServerListAdapter freeAdapter, premiumAdapter;
    private ViewPager viewPager;
    /**
     * Inflated in findViews without a parent and used as the pager's pages, not found inside
     * rootView.
     */
    private ListView freeListView, premiumListView;
    private TabLayout tabLayout;
    private View rootView;
    private ServerViewPagerAdapter pagerAdapter;

    /**
     * A null parse result leaves both lists as they were, so a failed parse keeps the previous
     * servers on screen.
     */
    private void loadServers() {
        ServerGroup serverGroup = AppUtils.parseServers(RemoteConfig.getString("server_data_key", ""));
        if (serverGroup != null) {
            freeServers = serverGroup.getServers();
            premiumServers = serverGroup.getBackupServers();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_server_list, container, false);

        findViews();
        setupTabsAndLists();

        // Registered with the view and unregistered in onDestroyView, so events reach the fragment
        // only while its lists and adapters exist.
        EventBus.getDefault().register(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Both handlers here take Integer, so EventBus hands every posted Integer to both, and each
     * acts only on its own codes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRefreshServerData(Integer integer) {
        if (integer == 1) {
            loadServers();
            freeAdapter.setServers(freeServers);
            freeListView.setAdapter(freeAdapter);
            premiumAdapter.setServers(premiumServers);
            premiumListView.setAdapter(premiumAdapter);
            Toast.makeText(getContext(), getString(R.string.refresh_success), Toast.LENGTH_SHORT).show();
        } else if (integer == 2) {
            Toast.makeText(getContext(), getString(R.string.refresh_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRefreshAdapters(Integer refresh) {
        // Codes 101, 103 and 104 all lead to the same delayed redraw of both lists.
        if (refresh == 103) {
            notifyAdapterDelayed();
        } else if (refresh == 101) {
            notifyAdapterDelayed();
        } else if (refresh == 104) {
            notifyAdapterDelayed();
        }
    }

    private void setupTabsAndLists() {
        loadServers();

        pagerAdapter = new ServerViewPagerAdapter();
        // Page order is premium first and free second, matching the tab order added below, so
        // index 0 is PREMIUM and index 1 is FREE.
        pagerAdapter.views.add(premiumListView);
        pagerAdapter.views.add(freeListView);

        viewPager.setAdapter(pagerAdapter);

        tabLayout.addTab(tabLayout.newTab().setText("PREMIUM"));
        tabLayout.addTab(tabLayout.newTab().setText("FREE"));

        tabLayout.setupWithViewPager(viewPager);
        // Selecting a tab moves the pager to the page at the same index.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        freeAdapter = new ServerListAdapter();
        freeAdapter.setServers(freeServers);

        freeListView.setAdapter(freeAdapter);
        freeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps at or past the list size are ignored.
                if (position < freeServers.size()) {
                    ServerBean sb = freeServers.get(position);
                    // A VIP entry in the free list opens the subscription screen unless the is_vip
                    // flag is on.
                    if (sb.isVip() && !RemoteConfig.getBoolean("is_vip", false)) {
                        Intent intent = new Intent(getContext(), VipActivity.class);
                        startActivity(intent);
                        // start vip activity
                    } else {
                        // Tapping the server that is already connected or connecting does nothing,
                        // so the running session is not replaced by the same server.
                        if ((VpnManager.getInstance().isConnected() || VpnManager.getInstance().isConnecting())
                                && freeAdapter.currentServerName.equals(sb.getDisplayName())) {
                        } else {
                            ServerEntry entry = new ServerEntry();
                            entry.name = sb.getDisplayName();
                            entry.countryCode = sb.getCountryCode();
                            entry.serverKey = sb.getServerKey();
                            entry.vip = false;
                            entry.profile = VpnManager.getInstance().createProfile(sb.getServerKey());

                            VpnManager.getInstance().setServer(entry);
                            // Both adapters are refreshed, with true passed to the one for the
                            // list the server was picked from and false to the other.
                            freeAdapter.refreshCurrentServerName(true);
                            premiumAdapter.refreshCurrentServerName(false);
                        }
                    }
                }
            }
        });

        freeListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A list with no parent is not attached, so there is no outer view to notify.
                if (view.getParent() == null) {
                    return;
                }

                // At the very top, the outer view may take the gesture, for example a swipe to
                // another page. Once the list is scrolled, the outer view is told to leave touches
                // to it.
                if (getFreeScrollOffset() == 0) {
                    view.getParent().getParent().requestDisallowInterceptTouchEvent(false);
                } else {
                    view.getParent().getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
        });

        freeListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On down, the scroll offset decides whether the outer view may intercept. On up,
                // interception is allowed again so the next gesture starts fresh.
                int action = event.getAction();
                if (v.getParent() != null) {
                    switch (action) {
                        case MotionEvent.ACTION_UP:
                            v.getParent().getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                        case MotionEvent.ACTION_DOWN:
                            if (getFreeScrollOffset() != 0) {
                                v.getParent().getParent().requestDisallowInterceptTouchEvent(true);
                            } else {
                                v.getParent().getParent().requestDisallowInterceptTouchEvent(false);
                            }
                            break;
                    }
                }

                // Returning true stops the list's own onTouchEvent from being called by dispatch,
                // so the event is fed to the list here. Without this call the list would neither
                // scroll nor register taps.
                v.onTouchEvent(event);
                return true;
            }
        });

        premiumAdapter = new ServerListAdapter();
        premiumAdapter.setServers(premiumServers);

        premiumListView.setAdapter(premiumAdapter);
        premiumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < premiumServers.size()) {
                    ServerBean sb = premiumServers.get(position);
                    // Every premium entry needs the is_vip flag. Without it, the subscription
                    // screen opens instead.
                    if (!RemoteConfig.getBoolean("is_vip", false)) {
                        Intent intent = new Intent(getContext(), VipActivity.class);
                        startActivity(intent);
                        // start vip activity
                    } else {
                        if ((VpnManager.getInstance().isConnected() || VpnManager.getInstance().isConnecting())
                                && premiumAdapter.currentServerName.equals(sb.getDisplayName())) {
                        } else {
                            ServerEntry entry = new ServerEntry();
                            entry.name = sb.getDisplayName();
                            entry.countryCode = sb.getCountryCode();
                            entry.serverKey = sb.getServerKey();
                            // Picks from the premium list are marked VIP, unlike picks from the
                            // free list.
                            entry.vip = true;
                            entry.profile = VpnManager.getInstance().createProfile(sb.getServerKey());

                            VpnManager.getInstance().setServer(entry);
                            premiumAdapter.refreshCurrentServerName(true);
                            freeAdapter.refreshCurrentServerName(false);
                        }
                    }
                }
            }
        });

        premiumListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The grandparent is also required, since it is the view asked not to intercept.
                if (view.getParent() == null || view.getParent().getParent() == null) {
                    return;
                }

                ViewParent parent = view.getParent().getParent();
                if (getPremiumScrollOffset() == 0) {
                    parent.requestDisallowInterceptTouchEvent(false);
                } else {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
            }
        });

        premiumListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (v.getParent() != null && v.getParent().getParent() != null) {
                    ViewParent parent = v.getParent().getParent();
                    switch (action) {
                        case MotionEvent.ACTION_UP:
                            parent.requestDisallowInterceptTouchEvent(false);
                            break;
                        case MotionEvent.ACTION_DOWN:
                            if (getPremiumScrollOffset() != 0) {
                                parent.requestDisallowInterceptTouchEvent(true);
                            } else {
                                parent.requestDisallowInterceptTouchEvent(false);
                            }
                            break;
                    }
                }

                v.onTouchEvent(event);
                return true;
            }
        });
    }

    private void findViews() {
        // Each list is inflated on its own, with no parent, so it can be handed to the pager
        // adapter as a page.
        freeListView = (ListView) LayoutInflater.from(getContext()).inflate(R.layout.server_view_pager_item, null);
        premiumListView = (ListView) LayoutInflater.from(getContext()).inflate(R.layout.server_view_pager_item, null);

        viewPager = rootView.findViewById(R.id.view_pager);
        tabLayout = rootView.findViewById(R.id.tab_layout);

        // Starts a refresh only if none is running and no server data is stored. The lists reload
        // when an event with code 1 arrives.
        if (!ServerListLoader.getInstance().refreshing && TextUtils.isEmpty(RemoteConfig.getString("server_data_key", ""))) {
            ServerListLoader.getInstance().refreshServerList(false);
        }
    }

    /**
     * Estimates the scroll distance in pixels, assuming every row has the height of the first
     * visible row. With first visible position 3, rows 100 px high and that row's top at -40, the
     * offset is 40 + 3 × 100 = 340. It is 0 at the very top and when no rows are laid out.
     */
    public int getFreeScrollOffset() {
        View c = freeListView.getChildAt(0); //this is the first visible row
        if (c == null) {
            return 0;
        }
        int firstVisiblePosition = freeListView.getFirstVisiblePosition();
        return -c.getTop() + firstVisiblePosition * c.getHeight();
    }

    /**
     * Same calculation as getFreeScrollOffset, applied to the premium list.
     */
    public int getPremiumScrollOffset() {
        View c = premiumListView.getChildAt(0); //this is the first visible row
        if (c == null) {
            return 0;
        }
        int firstVisiblePosition = premiumListView.getFirstVisiblePosition();
        return -c.getTop() + firstVisiblePosition * c.getHeight();
    }

    /**
     * Waits 300 ms on the free list's message queue before redrawing both lists. An adapter that
     * is still null is skipped.
     */
    public void notifyAdapterDelayed() {
        freeListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (freeAdapter != null) {
                    freeAdapter.notifyDataSetChanged();
                }
                if (premiumAdapter != null) {
                    premiumAdapter.notifyDataSetChanged();
                }
            }
        }, 300);
    }
}
