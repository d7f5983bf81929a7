/*
 * Lets the user pick which launchable apps go through the VPN, with all list data held in the
 * shared AppRepository singleton. onCreate builds the views, which starts a background RxJava job
 * that refills AppRepository.allApps from the package manager and creates the adapter; on
 * completion the list is attached on the main thread and the loading view fades out. The adapter
 * and each row read allApps and the selection straight from the repository, and a switch click
 * adds or removes a package name there. A copy of the selection taken in onCreate lets the back
 * and up handlers ask for confirmation when the VPN is connected and the selection has changed.
 */
package com.lanteren.vpn.activity;

import android.animation.Animator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.futuremind.recyclerviewfastscroll.SectionTitleProvider;
import com.lanteren.vpn.base.BaseActivity;
import com.lanteren.vpn.utils.AppUtils;
import com.lanteren.vpn.utils.ServerEntry;
import com.lanteren.vpn.utils.VpnManager;
import com.lanteren.vpn.view.ExitConfirmDialog;

import app.prefs.AppInfo;
import app.prefs.AppRepository;

import free.vpn.unblock.proxy.hypernet.R;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppUsingVpnActivity extends BaseActivity implements ExitConfirmDialog.Listener {

    private RecyclerView recyclerView;
    private View loadingView;
    private AppListAdapter adapter;

    /**
     * Copy of AppRepository.selectedApps taken in onCreate into a new list, so later
     * addApp/removeApp calls on the repository do not change it; it is what the back and up
     * handlers compare against.
     */
    private List<AppInfo> originalSelection;

    /**
     * Created lazily by getExitDialog and then reused for every back or up press.
     */
    private ExitConfirmDialog exitDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_apps);
        initViews();

        originalSelection = new ArrayList<>();
        // With no stored selection the snapshot stays empty, so listsEqual later compares the
        // current selection against an empty list.
        if (AppRepository.getInstance(this).selectedApps == null) {
            return;
        }
        originalSelection.addAll(AppRepository.getInstance(this).selectedApps);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up arrow in the toolbar, enabled in initViews. When connected with a changed selection,
        // the confirm dialog opens and the event is consumed; otherwise the screen closes.
        if (item.getItemId() == android.R.id.home) {
            if (VpnManager.getInstance().isConnected() && !AppUtils.listsEqual(AppRepository.getInstance(this).selectedApps, originalSelection)) {
                getExitDialog().show();
                return true;
            } else {
                finish();
                return super.onOptionsItemSelected(item);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on an RxJava io thread from initViews. Rebuilds AppRepository.allApps in place from the
     * activities that answer MAIN/LAUNCHER, sorted by display label, so adapter positions follow
     * that order.
     */
    public void loadInstalledApps() {
        PackageManager pm = getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN, null);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> launchableApps = pm.queryIntentActivities(main, 0);
        Collections.sort(launchableApps, new ResolveInfo.DisplayNameComparator(pm));

        // If the repository holds no list, the query result is dropped and nothing is stored.
        if (AppRepository.getInstance(this).allApps == null) {
            return;
        }

        // Cleared before refilling so a repeated load does not duplicate entries.
        AppRepository.getInstance(this).allApps.clear();
        for (ResolveInfo app : launchableApps) {
            String packageName = app.activityInfo.packageName;
            String appName = (String) app.loadLabel(pm);
            Drawable icon = app.loadIcon(pm);

            AppInfo appInfo = new AppInfo();
            appInfo.setLabel(appName);
            appInfo.setPackageName(packageName);
            appInfo.setIcon(icon);

            // This app's own launcher entry is left out, so it can never be chosen in the list.
            if (appInfo.getPackageName().equals(getPackageName())) {
                continue;
            }

            AppRepository.getInstance(this).allApps.add(appInfo);
        }
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadingView = findViewById(R.id.loading);
        recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The emitter never calls onNext. Only completion or an error reaches the main thread, and
        // the results travel through the allApps list and the adapter field rather than through
        // the stream.
        Observable.create(new ObservableOnSubscribe<List<AppInfo>>() {
            @Override
            public void subscribe(ObservableEmitter<List<AppInfo>> emitter) {
                loadInstalledApps();
                // The adapter is built on the io thread but only attached in onComplete on the
                // main thread.
                adapter = new AppListAdapter();
                emitter.onComplete();
            }
        })
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<AppInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(List<AppInfo> appInfos) {

            }

            @Override
            public void onComplete() {
                recyclerView.setAdapter(adapter);
                // The list becomes visible at alpha 0 and fades to 1 while the loading view fades
                // to 0. Both fades last 1 ms, so the swap is nearly instant.
                recyclerView.setAlpha(0);
                recyclerView.setVisibility(View.VISIBLE);

                recyclerView.animate().alpha(1).setDuration(1);
                loadingView.animate().alpha(0).setDuration(1).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Hidden only once its fade ends, so it stops covering the list.
                        loadingView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
            }

            @Override
            public void onError(Throwable e) {
                // On failure the loading view is hidden and no adapter is attached, which leaves
                // the list empty.
                loadingView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onExitConfirmed() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Same check as the up handler, so the hardware back key cannot skip the confirmation.
        if (VpnManager.getInstance().isConnected() && !AppUtils.listsEqual(AppRepository.getInstance(this).selectedApps, originalSelection)) {
            getExitDialog().show();
        } else {
            super.onBackPressed();
        }
    }

    private ExitConfirmDialog getExitDialog() {
        if (exitDialog == null) {
            exitDialog = new ExitConfirmDialog(this);
            exitDialog.setListener(this);
        }
        return exitDialog;
    }

    @Override
    public void onVpnDisconnected() {
        finish();
        VpnManager.getInstance().setServer(VpnManager.getInstance().getServer());
    }

    class AppListAdapter extends RecyclerView.Adapter<AppViewHolder> implements SectionTitleProvider {

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AppViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app_info, parent, false));
        }

        @Override
        public void onBindViewHolder(AppViewHolder holder, int position) {
            // Rows bind straight from the repository list, so position n is the nth app in the
            // sorted order built by loadInstalledApps.
            holder.bind(AppRepository.getInstance(AppUsingVpnActivity.this).allApps.get(position));
        }

        @Override
        public int getItemCount() {
            return AppRepository.getInstance(AppUsingVpnActivity.this).allApps.size();
        }

        /**
         * Supplies the fast-scroll bubble text, which is the full label of the app at the scrolled
         * position.
         */
        @Override
        public String getSectionTitle(int position) {
            return AppRepository.getInstance(AppUsingVpnActivity.this).allApps.get(position).getLabel();
        }
    }

    class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView iconView;
        private SwitchCompat switchView;
        private TextView labelView;

        private AppInfo appInfo;
        /**
         * Mirrors whether this row's package is in the repository selection. It is reloaded from
         * the repository on each bind and flipped on each click.
         */
        private Boolean checked = false;

        AppViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.itemicon);
            switchView = itemView.findViewById(R.id.iv_choose_state);
            labelView = itemView.findViewById(R.id.tv_app_label);

            // Only the switch reacts to clicks, not the whole row.
            switchView.setOnClickListener(this);
        }

        void bind(AppInfo appInfo) {
            this.appInfo = appInfo;
            // The switch is drawn opposite to the stored state: a selected package shows the
            // switch off, and an unselected one shows it on.
            checked = AppRepository.getInstance(AppUsingVpnActivity.this).isSelected(appInfo.getPackageName());
            iconView.setImageDrawable(appInfo.getIcon());
            labelView.setText(appInfo.getLabel());
            if (checked) {
                switchView.setChecked(false);
            } else {
                switchView.setChecked(true);
            }
        }

        @Override
        public void onClick(View view) {
            // The repository is updated first, then the switch is set by the same inverted rule as
            // bind. For example, clicking a selected row removes its package and turns its switch
            // on, and the flip below keeps checked in step.
            if (checked) {
                AppRepository.getInstance(AppUsingVpnActivity.this).removeApp(appInfo.getPackageName());
                switchView.setChecked(true);
            } else {
                AppRepository.getInstance(AppUsingVpnActivity.this).addApp(appInfo.getPackageName());
                switchView.setChecked(false);
            }
            checked = !checked;
        }
    }
}
