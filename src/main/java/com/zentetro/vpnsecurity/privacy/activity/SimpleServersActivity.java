/*
 * Shows the free-server list through a ServerAdapter and returns the user's pick to the caller
 * with setResult: either auto-select with no extra, or a VpnServer in the "vpn_server" extra.
 * Refreshing cancels any running ServerLoadTask, asks VpnAgent to reload servers and shows the
 * swipe spinner. StepReceiver listens for load step broadcasts and, through isRelevantStep,
 * decides when the load is done, then stops the spinner and reloads the adapter. As a BannerAdHost
 * it keeps at most one ad at the bottom of the container, tagged with its priority, anchors the
 * list above it and drops ads whenever the list is empty.
 */
package com.zentetro.vpnsecurity.privacy.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.allconnected.lib.VpnAgent;
import co.allconnected.lib.ad.BannerAdAgent;
import co.allconnected.lib.ad.BannerAdHost;
import co.allconnected.lib.ad.admob.AdmobBannerAd;
import co.allconnected.lib.ad.base.BaseAd;
import co.allconnected.lib.ad.facebook.FbBannerAd;
import co.allconnected.lib.ad.facebook.FbNativeAd;
import co.allconnected.lib.model.ServerType;
import co.allconnected.lib.model.VpnServer;
import co.allconnected.lib.net.STEP;
import co.allconnected.lib.net.ServerLoadTask;
import co.allconnected.lib.stat.StatAgent;
import co.allconnected.lib.utils.ServerActions;

import com.Thunder.vpn.free.vpn.proxy.R;
import com.crashlytics.android.Crashlytics;
import com.zentetro.vpnsecurity.privacy.adapter.ServerAdapter;
import com.zentetro.vpnsecurity.privacy.utils.EventTracker;
import com.zentetro.vpnsecurity.privacy.utils.ToastHelper;

import java.util.HashMap;
import java.util.Map;

public class SimpleServersActivity extends BaseActivity implements BannerAdHost {
    private Context context;
    private VpnAgent vpnAgent;
    private BannerAdAgent bannerAdAgent;

    private StepReceiver stepReceiver;
    private SwipeRefreshLayout refreshLayout;
    private ServerAdapter serverAdapter;

    // set when a refresh interrupts a running load, so that load's finish step is ignored
    private boolean pendingRefresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        vpnAgent = VpnAgent.getInstance(this);
        setContentView(R.layout.activity_simple_servers);

        stepReceiver = new StepReceiver();
        // Registered here and unregistered in onDestroy, so steps are received for the activity's
        // whole life, including while it is stopped.
        registerReceiver(stepReceiver, new IntentFilter(ServerActions.getStepAction(context)));

        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        ListView listView = findViewById(R.id.listView);
        // Inflated without a parent and added over the content at full size; the ListView shows it
        // only while the adapter is empty, and its refresh button starts the same reload as a
        // swipe.
        View emptyLayout = getLayoutInflater().inflate(R.layout.layout_server_empty, null);
        emptyLayout.findViewById(R.id.layoutRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshServers();
            }
        });
        addContentView(emptyLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listView.setEmptyView(emptyLayout);

        serverAdapter = new ServerAdapter(context, ServerType.FREE);
        listView.setAdapter(serverAdapter);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshServers();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final VpnServer server = (VpnServer) serverAdapter.getItem(position);
                // For type 2 the activity turns auto-select on and finishes with RESULT_OK and an
                // intent that carries no server extra.
                if (server.type == 2) {
                    vpnAgent.setAutoSelect(true);
                    Intent intent = new Intent();
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    return;
                }

                // A negative delay ends the click with a refresh prompt; the list stays open and
                // nothing is logged.
                if (server.delay < 0) {
                    ToastHelper.showMessageRes(context, R.string.network_notify_refresh);
                    return;
                }

                Map<String, String> params = new HashMap<>();
                params.put("is_free", "1");
                params.put("server_country", server.flag);
                StatAgent.logEvent(context, "server_list_click", params);

                // An entry with an empty host is logged but otherwise ignored.
                if (!TextUtils.isEmpty(server.host)) {
                    // Tapping the area already connected to while auto-select is off leaves the
                    // list open with no result set.
                    if (vpnAgent.isConnected() && vpnAgent.getConnectedServer() != null &&
                            server.isSameArea(vpnAgent.getConnectedServer()) && !vpnAgent.isAutoSelect()) {
                        return;
                    } else {
                        vpnAgent.setAutoSelect(false);
                        Intent intent = new Intent();
                        // This branch sees the connected area again only when auto-select was on;
                        // the best server for the current connection is returned, and if
                        // findBestServer gives null the code falls through to the tapped entry
                        // below.
                        if (vpnAgent.isConnected() && vpnAgent.getConnectedServer() != null &&
                                server.isSameArea(vpnAgent.getConnectedServer())) {
                            VpnServer detailServer = vpnAgent.findBestServer(vpnAgent.getConnectedServer());
                            if (detailServer != null) {
                                intent.putExtra("vpn_server", detailServer);
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                                return;
                            }
                        }
                        // A delay of exactly 10000 returns findBestServer(server) instead of the
                        // tapped entry; any other delay returns the entry as is, e.g. delay 85
                        // returns the tapped server itself.
                        intent.putExtra("vpn_server", server.delay == 10000 ? vpnAgent.findBestServer(server) : server);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }
            }
        });

        // When a load is already running on open, the spinner is shown if the step is at or before
        // server filtering, or if it is the ping step of the current protocol (STEP_PING_SERVER
        // for "ov", STEP_PING_SERVER_IPSEC for "ipsec"). Any other step leaves it off, and
        // StepReceiver ignores every step while the spinner is off.
        if (ServerLoadTask.isRunning()) {
            STEP step = ServerLoadTask.getStep();
            if (step.mStepNum <= STEP.STEP_FILTER_SERVER_SUCCESS.mStepNum) {
                refreshLayout.setRefreshing(true);
            } else if (TextUtils.equals(vpnAgent.getProtocol(), "ov")) {
                if (step.mStepNum == STEP.STEP_PING_SERVER.mStepNum) {
                    refreshLayout.setRefreshing(true);
                }
            } else if (TextUtils.equals(vpnAgent.getProtocol(), "ipsec")) {
                if (step.mStepNum == STEP.STEP_PING_SERVER_IPSEC.mStepNum) {
                    refreshLayout.setRefreshing(true);
                }
            }
        }

        // Runs after the spinner check, so a refresh asked for by the data Uri is skipped when a
        // running load already shows the spinner.
        handleRefreshIntent();
        EventTracker.logSimpleEvent(context, "server_free_list_show");

        if (bannerAdAgent == null) {
            // Created only when absent; removeAdViews releases the agent but keeps this reference.
            bannerAdAgent = new BannerAdAgent(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_refresh_server, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, and runs before super so no broadcast reaches a
        // destroyed screen.
        unregisterReceiver(stepReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            // refreshServers runs only when refreshLayout.isRefreshing() returns false.
            if (!refreshLayout.isRefreshing()) {
                refreshServers();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles a data Uri such as "...?action=refresh", matched without regard to case. It is
     * skipped when there is no Uri or when refreshLayout.isRefreshing() returns true.
     */
    private void handleRefreshIntent() {
        if (getIntent() == null) return;
        if (refreshLayout.isRefreshing()) return;
        Uri uri = getIntent().getData();
        if (uri == null) return;
        final String action = uri.getQueryParameter("action");
        if ("refresh".equalsIgnoreCase(action)) {
            refreshServers();
        }
    }

    private void refreshServers() {
        // Example: load A is running and the user refreshes; A is cancelled and pendingRefresh
        // becomes true, the next STEP_FINISH is dropped and clears the flag, and only a later
        // finish stops the spinner.
        pendingRefresh = ServerLoadTask.isRunning();
        if (pendingRefresh) {
            ServerLoadTask.setCancelled(true);
        }

        refreshLayout.setRefreshing(true);
        // The spinner is turned on first so isRelevantStep accepts the steps of this new load.
        vpnAgent.refreshServers(true);
    }

    private void removeAdViews() {
        if (bannerAdAgent == null) {
            return;
        }

        // The agent's ads are released even when the container is missing and no view can be
        // removed.
        bannerAdAgent.release();

        boolean needAdjust = false;
        ConstraintLayout container = findViewById(R.id.container);
        if (container == null) {
            return;
        }

        View fbBannerView = container.findViewById(R.id.fbBannerRootView);
        if (fbBannerView != null) {
            needAdjust = true;
            container.removeView(fbBannerView);
        }

        View admobBannerAdView = container.findViewById(R.id.admobBannerRootView);
        if (admobBannerAdView != null) {
            needAdjust = true;
            container.removeView(admobBannerAdView);
        }

        View admobAdView = container.findViewById(R.id.admobRootView);
        if (admobAdView != null) {
            needAdjust = true;
            container.removeView(admobAdView);
        }

        // refreshLayout is made to fill the parent again, dropping the constraints set by
        // setRefreshTopAnchor, but only when an ad view was actually removed.
        if (needAdjust) {
            ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
            refreshLayout.setLayoutParams(lp);
        }
    }

    private void setRefreshTopAnchor(int anchor) {
        ConstraintLayout adContainer = findViewById(R.id.server_ad_view);
        if (adContainer == null) return;

        // A height of 0 with the top tied to the parent and the bottom to the ad's top makes the
        // list fill exactly the space above the ad; nothing changes when the layout has no
        // server_ad_view.
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, 0);
        lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.bottomToTop = anchor;
        refreshLayout.setLayoutParams(lp);
    }

    @Override
    public boolean showBannerAd(BaseAd ad, int priority) {
        // No ad is placed over an empty list; StepReceiver also removes ads when a reload leaves
        // the list empty.
        if (serverAdapter.isEmpty()) {
            return false;
        }

        ConstraintLayout container = findViewById(R.id.container);
        if (container == null) {
            return false;
        }
        // A shown ad is replaced only if its Integer tag is greater than the new priority; an
        // equal or smaller tag, or a tag that is not an Integer, refuses the new ad. Example:
        // shown tag 3 and new priority 1 removes the old view, shown tag 1 and new priority 3
        // returns false.
        View fbBannerRootView = container.findViewById(R.id.fbBannerRootView);
        if (fbBannerRootView != null) {
            Object tag = fbBannerRootView.getTag();
            if (tag instanceof Integer && (int) tag > priority) {
                container.removeView(fbBannerRootView);
            } else {
                return false;
            }
        }

        View admobBannerRootView = container.findViewById(R.id.admobBannerRootView);
        if (admobBannerRootView != null) {
            Object tag = admobBannerRootView.getTag();
            if (tag instanceof Integer && (int) tag > priority) {
                container.removeView(admobBannerRootView);
            } else {
                return false;
            }
        }

        View admobAdView = container.findViewById(R.id.admobRootView);
        if (admobAdView != null) {
            Object tag = admobAdView.getTag();
            if (tag instanceof Integer && (int) tag > priority) {
                container.removeView(admobAdView);
            } else {
                return false;
            }
        }

        // The native ad keeps its own size and sits centred at the bottom, while both banner types
        // below are full width at the bottom.
        if (ad instanceof FbNativeAd) {
            FbNativeAd nativeAd = (FbNativeAd) ad;
            ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            ViewGroup nativeView = nativeAd.getNativeView();
            container.addView(nativeView, lp);
            // Tagging the view with its priority lets the next showBannerAd call compare against
            // this ad.
            nativeView.setTag(priority);
            setRefreshTopAnchor(nativeView.getId());
            return true;
        } else if (ad instanceof FbBannerAd) {
            FbBannerAd bannerAd = (FbBannerAd) ad;
            ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            bannerAd.attachBanner(container, R.layout.layout_fb_banner_ad, lp);
            View adView = bannerAd.getBannerView();
            adView.setTag(priority);
            setRefreshTopAnchor(adView.getId());
            return true;
        } else if (ad instanceof AdmobBannerAd) {
            AdmobBannerAd admobBannerAd = (AdmobBannerAd) ad;
            ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            try {
                admobBannerAd.attachAdmobBanner(container, R.layout.layout_admob_banner_ad, lp);
                View adView = admobBannerAd.getAdmobBannerView();
                adView.setTag(priority);
                setRefreshTopAnchor(adView.getId());
                return true;
            } catch (Throwable error) {
                Crashlytics.logException(error);
                removeAdViews();
                return false;
            }
        }

        // Any other ad type is refused; ad views removed by the checks above stay removed.
        return false;
    }

    @Override
    public String getPlacement() {
        // Fixed placement name reported to the ad library for ads on this screen.
        return "server";
    }

    @Override
    public boolean isAdAllowed(String packageName) {
        // Ads are allowed whatever package name is passed.
        return true;
    }

    @Override
    public void onAdClosed() {

    }

    private class StepReceiver extends BroadcastReceiver {
        /**
         * No step counts while refreshLayout.isRefreshing() returns false. STEP_FINISH and
         * STEP_FAIL_TO_AUTHORIZE always end the refresh, except the one finish swallowed by
         * pendingRefresh. Other steps count only after server filtering, and only as a ping result
         * for the current protocol.
         */
        public boolean isRelevantStep(STEP step) {
            if (!refreshLayout.isRefreshing()) return false;

            if (step != STEP.STEP_FINISH && step != STEP.STEP_FAIL_TO_AUTHORIZE) {
                // A null step, as when the broadcast has no "step" extra, fails this test and is
                // ignored.
                if (step != null && step.mStepNum > STEP.STEP_FILTER_SERVER_SUCCESS.mStepNum) {
                    if (TextUtils.equals(vpnAgent.getProtocol(), "ov")) {
                        if (step.mStepNum == STEP.STEP_PING_SERVER_SUCCESS.mStepNum
                                || step.mStepNum == STEP.STEP_PING_SERVER_CANCEL.mStepNum
                                || step.mStepNum == STEP.STEP_PING_SERVER_ERROR.mStepNum) {
                            return true;
                        }
                    } else if (TextUtils.equals(vpnAgent.getProtocol(), "ipsec")) {
                        if (step.mStepNum == STEP.STEP_PING_SERVER_SUCCESS_IPSEC.mStepNum
                                || step.mStepNum == STEP.STEP_PING_SERVER_ERROR_IPSEC.mStepNum) {
                            return true;
                        }
                    }
                }
                return false;
            }

            // Only STEP_FINISH is swallowed; STEP_FAIL_TO_AUTHORIZE ends the refresh even while
            // pendingRefresh is set.
            if (step == STEP.STEP_FINISH && pendingRefresh) {
                pendingRefresh = false;
                return false;
            }
            return true;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            STEP step = (STEP) intent.getSerializableExtra("step");
            if (isRelevantStep(step)) {
                //stop refreshing
                refreshLayout.setRefreshing(false);
                serverAdapter.reload();
                if (serverAdapter.isEmpty()) {
                    removeAdViews();
                }
            }
        }
    }
}
