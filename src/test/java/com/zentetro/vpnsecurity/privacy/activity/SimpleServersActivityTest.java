/*
 * Robolectric tests of the server list screen against real loopback sockets. setUp opens two
 * listening ports, one port that is closed at once, and one whose small backlog is filled by
 * connects that are never accepted. Each test writes a list file, opens the screen, starts a load
 * and reads a trace of load steps, which a receiver records along with the spinner's state. The
 * tests cover measured delays, when the spinner stops for each protocol, a refresh during a load,
 * what a picked row returns, and banner ad placement.
 */
package com.zentetro.vpnsecurity.privacy.activity;

import static com.zentetro.vpnsecurity.privacy.TestSupport.app;
import static com.zentetro.vpnsecurity.privacy.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.allconnected.lib.VpnAgent;
import co.allconnected.lib.ad.admob.AdmobBannerAd;
import co.allconnected.lib.ad.facebook.FbBannerAd;
import co.allconnected.lib.ad.facebook.FbNativeAd;
import co.allconnected.lib.model.VpnServer;
import co.allconnected.lib.net.STEP;
import co.allconnected.lib.net.ServerLoadTask;
import co.allconnected.lib.utils.ServerActions;

import com.Thunder.vpn.free.vpn.proxy.R;
import com.zentetro.vpnsecurity.privacy.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.Closeable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SimpleServersActivityTest {
    private final List<Closeable> sockets = new ArrayList<>();
    /**
     * One entry per step broadcast: the step name plus " on" or " off" for the spinner.
     */
    private final List<String> trace = new ArrayList<>();
    private BroadcastReceiver recorder;
    private int open1;
    private int open2;
    private int closed;
    private int slow;

    @Before
    public void setUp() throws Exception {
        TestSupport.startApp();
        open1 = listen(50);
        open2 = listen(50);
        closed = listen(50);
        // Drops and closes the third listener, leaving a port number with nothing listening behind
        // it.
        sockets.remove(sockets.size() - 1).close();
        // A full accept queue: a connect to it times out.
        slow = listen(1);
        for (int i = 0; i < 2; i++) {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress("127.0.0.1", slow));
            sockets.add(socket);
        }
    }

    @After
    public void tearDown() throws Exception {
        // Waits for any load to end first, so pings don't run against sockets that are being
        // closed.
        waitFor(() -> !ServerLoadTask.isRunning());
        for (Closeable socket : sockets) {
            socket.close();
        }
    }

    private int listen(int backlog) throws Exception {
        ServerSocket server = new ServerSocket(0, backlog, InetAddress.getByName("127.0.0.1"));
        sockets.add(server);
        return server.getLocalPort();
    }

    private void writeServers(int... ports) throws Exception {
        // Three fixed rows come first: Auto with type 2, a US area row with type 1, and FR with no
        // host. Then one row per port, the first two flagged US and the rest DE; for example,
        // open1, open2, closed gives US, US, DE.
        StringBuilder rows = new StringBuilder("{\"type\": 2, \"flag\": \"Auto\"}, {\"type\": 1, \"flag\": \"US\", \"host\": \"us\"}, {\"flag\": \"FR\"}");
        for (int i = 0; i < ports.length; i++) {
            rows.append(", {\"flag\": \"").append(i < 2 ? "US" : "DE").append("\", \"host\": \"127.0.0.1\", \"port\": ").append(ports[i]).append('}');
        }
        TestSupport.writeFile(ServerLoadTask.FILE_NAME, "{\"free\": [" + rows + "]}");
    }

    private SimpleServersActivity open(Intent intent) {
        final SimpleServersActivity activity = Robolectric.buildActivity(SimpleServersActivity.class, intent).setup().get();
        // Only the latest screen is recorded; an earlier recorder would read the spinner of a
        // screen no longer under test.
        if (recorder != null) {
            app().unregisterReceiver(recorder);
        }
        // Registered after the screen's own receiver, so it sees each step as the screen left it.
        recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent step) {
                trace.add(step.getSerializableExtra("step") + (spinner(activity).isRefreshing() ? " on" : " off"));
            }
        };
        app().registerReceiver(recorder, new IntentFilter(ServerActions.getStepAction(app())));
        return activity;
    }

    private SimpleServersActivity loaded() throws Exception {
        writeServers(open1, open2, closed);
        SimpleServersActivity activity = open(null);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        waitFor(() -> !ServerLoadTask.isRunning());
        return activity;
    }

    private static SwipeRefreshLayout spinner(Activity activity) {
        return activity.findViewById(R.id.swipeRefreshLayout);
    }

    private static VpnServer row(SimpleServersActivity activity, int position) {
        return (VpnServer) ((ListView) activity.findViewById(R.id.listView)).getAdapter().getItem(position);
    }

    private static void pick(SimpleServersActivity activity, int position) {
        ListView list = activity.findViewById(R.id.listView);
        list.performItemClick(null, position, position);
    }

    private static VpnServer picked(SimpleServersActivity activity) {
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The chosen server comes back under the extra "vpn_server", or null when none is
        // attached.
        return (VpnServer) shadowOf(activity).getResultIntent().getSerializableExtra("vpn_server");
    }

    @Test
    public void refreshIntentLoadsTheListWithMeasuredDelays() throws Exception {
        writeServers(open1, open2, closed, slow);
        // A view intent with action=REFRESH starts the load as the screen opens, so the spinner is
        // on right away.
        SimpleServersActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse("vpn://servers?action=REFRESH")));
        assertTrue(spinner(activity).isRefreshing());
        waitFor(() -> !spinner(activity).isRefreshing());
        // The IPsec ping success still arrives with the spinner on; only the finish step turns it
        // off.
        assertEquals(Arrays.asList("STEP_PING_SERVER_SUCCESS_IPSEC on", "STEP_FINISH off"), trace.subList(trace.size() - 2, trace.size()));
        // Auto, US area, then the servers; FR has no host and is filtered out.
        assertEquals(6, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());
        assertEquals(10000, row(activity, 1).delay);
        // Both open ports get a measured delay, while the closed port and the slow port both read
        // -1.
        assertTrue(row(activity, 2).delay >= 0 && row(activity, 3).delay >= 0);
        assertEquals(-1, row(activity, 4).delay);
        assertEquals(-1, row(activity, 5).delay);
    }

    @Test
    public void eachProtocolEndsTheSpinnerOnItsOwnPingResult() throws Exception {
        writeServers(open1);
        // Each case pairs a protocol with the first step recorded with the spinner off: ov stops
        // on the plain ping success, ipsec on its IPsec ping success, and no protocol only on
        // finish.
        String[][] cases = {{"ov", "STEP_PING_SERVER_SUCCESS off"}, {"ipsec", "STEP_PING_SERVER_SUCCESS_IPSEC off"}, {null, "STEP_FINISH off"}};
        for (String[] protocolAndStep : cases) {
            VpnAgent.getInstance(app()).setProtocol(protocolAndStep[0]);
            VpnAgent.getInstance(app()).applyProtocol();
            trace.clear();
            SimpleServersActivity activity = open(null);
            activity.findViewById(R.id.layoutRefresh).performClick();
            waitFor(() -> !ServerLoadTask.isRunning());
            assertEquals(protocolAndStep[1], trace.stream().filter(step -> step.endsWith(" off")).findFirst().get());
            activity.finish();
        }
    }

    @Test
    public void missingListFileEndsTheLoadWithFailToAuthorize() {
        SimpleServersActivity activity = open(null);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertTrue(spinner(activity).isRefreshing());
        waitFor(() -> !ServerLoadTask.isRunning());
        // Failing to authorize already turns the spinner off, and finish follows.
        assertEquals(Arrays.asList("STEP_FAIL_TO_AUTHORIZE off", "STEP_FINISH off"), trace);
    }

    @Test
    public void refreshDuringALoadCancelsItAndIgnoresItsFinish() throws Exception {
        writeServers(slow, open1);
        SimpleServersActivity activity = open(null);
        activity.findViewById(R.id.layoutRefresh).performClick();
        // Waits until the first load is pinging, where the slow port holds it, then refreshes
        // again.
        waitFor(() -> ServerLoadTask.getStep() == STEP.STEP_PING_SERVER_IPSEC);
        activity.findViewById(R.id.layoutRefresh).performClick();
        waitFor(() -> !ServerLoadTask.isRunning());
        // The first load's cancel and finish come with the spinner still on, since the second load
        // is running; only the second load's finish turns it off.
        assertEquals(Arrays.asList("STEP_FILTER_SERVER_SUCCESS on", "STEP_PING_SERVER_IPSEC on",
                "STEP_PING_SERVER_CANCEL on", "STEP_FINISH on",
                "STEP_FILTER_SERVER_SUCCESS on", "STEP_PING_SERVER_IPSEC on",
                "STEP_PING_SERVER_SUCCESS_IPSEC on", "STEP_FINISH off"), trace);
    }

    @Test
    public void pickingARowReturnsWhatTheRowStandsFor() throws Exception {
        SimpleServersActivity activity = loaded();
        // Row 0 is Auto: the result carries no server, and auto select is switched on.
        pick(activity, 0);
        assertNull(picked(activity));
        assertTrue(VpnAgent.getInstance(app()).isAutoSelect());

        activity = open(null);
        // Row 4 is the closed port with delay -1: a toast asks for a refresh and the screen stays
        // open.
        pick(activity, 4);
        assertEquals(app().getString(R.string.network_notify_refresh), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Row 1, the US area, returns the best US server the agent would pick.
        pick(activity, 1);
        VpnServer best = VpnAgent.getInstance(app()).findBestServer(row(activity, 1));
        assertEquals("US", best.flag);
        assertEquals(best.port, picked(activity).port);

        activity = open(null);
        // Row 3 returns that exact server, the second open port, and turns auto select off.
        pick(activity, 3);
        assertEquals(open2, picked(activity).port);
        assertFalse(VpnAgent.getInstance(app()).isAutoSelect());
    }

    @Test
    public void pickingTheConnectedAreaFollowsAutoSelect() throws Exception {
        SimpleServersActivity activity = loaded();
        VpnAgent agent = VpnAgent.getInstance(app());
        // Connected to row 2; row 3 is in the same US area.
        agent.connect(row(activity, 2));
        pick(activity, 3);
        // With auto select off, picking it leaves the screen open.
        assertFalse(activity.isFinishing());

        agent.setAutoSelect(true);
        pick(activity, 3);
        // With auto select on, the pick returns the agent's best server for the connected one.
        assertEquals(agent.findBestServer(row(activity, 2)).port, picked(activity).port);
    }

    @Test
    public void bannerAdsArePlacedByPriority() throws Exception {
        SimpleServersActivity activity = open(null);
        // Before a list has loaded, the screen refuses the ad.
        assertFalse(activity.showBannerAd(new FbBannerAd(), 2));
        activity = loaded();
        View container = activity.findViewById(R.id.container);
        assertTrue(activity.showBannerAd(new FbBannerAd(), 2));
        assertEquals(2, container.findViewById(R.id.fbBannerRootView).getTag());
        // A larger priority number than the shown one is refused and a smaller one replaces it: 3
        // after 2 fails, 1 wins, then the native ad at 0 takes the container.
        assertFalse(activity.showBannerAd(new AdmobBannerAd(), 3));
        assertTrue(activity.showBannerAd(new AdmobBannerAd(), 1));
        assertNull(container.findViewById(R.id.fbBannerRootView));
        assertEquals(1, container.findViewById(R.id.admobBannerRootView).getTag());
        FbNativeAd nativeAd = new FbNativeAd(activity);
        assertTrue(activity.showBannerAd(nativeAd, 0));
        assertNull(container.findViewById(R.id.admobBannerRootView));
        assertSame(container, nativeAd.getNativeView().getParent());
    }

    @Test
    public void adsGoWhenAReloadLeavesTheListEmpty() throws Exception {
        SimpleServersActivity activity = loaded();
        assertTrue(activity.showBannerAd(new FbBannerAd(), 2));
        TestSupport.writeFile(ServerLoadTask.FILE_NAME, "{\"free\": []}");
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        waitFor(() -> !ServerLoadTask.isRunning());
        // A reload with an empty free list takes the shown banner away.
        assertNull(activity.findViewById(R.id.fbBannerRootView));
    }
}
