/*
 * Stand-in for the VPN SDK's agent (the SDK is the maker's and is not served). It keeps the saved
 * protocol and auto-select settings, loads the server list with net.ServerLoadTask and knows the
 * device's user. It runs no tunnel: a connection exists only when a test's own call to connect
 * makes one, and no user server is asked, so the user it loads never bought VIP.
 */
package co.allconnected.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import co.allconnected.lib.model.ServerType;
import co.allconnected.lib.model.VipInfo;
import co.allconnected.lib.model.VpnServer;
import co.allconnected.lib.model.VpnUser;
import co.allconnected.lib.net.STEP;
import co.allconnected.lib.net.ServerLoadTask;
import co.allconnected.lib.stat.config.RemoteConfig;
import co.allconnected.lib.utils.ServerActions;
import co.allconnected.lib.utils.UserState;

public class VpnAgent {
    private static final String PREFS = "vpn_agent.prefs";
    private static final String KEY_PROTOCOL = "protocol";
    private static final String KEY_AUTO_SELECT = "auto_select";
    private static VpnAgent instance;

    private final Context context;
    private final SharedPreferences preferences;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<ServerType, List<VpnServer>> servers = new EnumMap<>(ServerType.class);
    private volatile String activeProtocol;
    private VpnServer connectedServer;

    public static synchronized VpnAgent getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new VpnAgent(appContext);
        }
        return instance;
    }

    private VpnAgent(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        activeProtocol = getProtocol();
    }

    /** The "enabled" flag of the remote config "protocol_switch_config"; off when unset. */
    public boolean isProtocolSwitchEnabled() {
        JSONObject config = RemoteConfig.getJsonConfig("protocol_switch_config");
        return config != null && config.optBoolean("enabled", false);
    }

    /** The saved protocol, "ov" or "ipsec", or null when none was chosen. */
    public String getProtocol() {
        return preferences.getString(KEY_PROTOCOL, null);
    }

    public void setProtocol(String protocol) {
        preferences.edit().putString(KEY_PROTOCOL, protocol).apply();
    }

    /** Switches to the saved protocol: the next server load pings with it. */
    public void applyProtocol() {
        activeProtocol = getProtocol();
    }

    public boolean isAutoSelect() {
        return preferences.getBoolean(KEY_AUTO_SELECT, false);
    }

    public void setAutoSelect(boolean autoSelect) {
        preferences.edit().putBoolean(KEY_AUTO_SELECT, autoSelect).apply();
    }

    public void connect(VpnServer server) {
        connectedServer = server;
    }

    public boolean isConnected() {
        return connectedServer != null;
    }

    public VpnServer getConnectedServer() {
        return connectedServer;
    }

    /** The reachable server of the same area with the lowest delay, or null. */
    public VpnServer findBestServer(VpnServer server) {
        VpnServer best = null;
        for (List<VpnServer> list : servers.values()) {
            for (VpnServer candidate : list) {
                if (candidate.type == 0 && candidate.delay >= 0 && candidate.isSameArea(server)
                        && (best == null || candidate.delay < best.delay)) {
                    best = candidate;
                }
            }
        }
        return best;
    }

    public List<VpnServer> getServers(ServerType type) {
        List<VpnServer> list = servers.get(type);
        return list == null ? Collections.<VpnServer>emptyList() : list;
    }

    /** Called by ServerLoadTask on the main thread. */
    public void setServers(ServerType type, List<VpnServer> list) {
        servers.put(type, new ArrayList<>(list));
    }

    /** Starts a load of the server list; one that is running goes on first. */
    public void refreshServers(boolean force) {
        ServerLoadTask.start(context, activeProtocol);
    }

    /**
     * Loads the device's user on the main thread, then broadcasts STEP_REFRESH_USER_INFO. With no
     * user server, a user already known stays; otherwise the device's user is one who never bought.
     */
    public void refreshUserInfo(boolean force) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (UserState.user == null) {
                    UserState.user = new VpnUser(new VipInfo(null, false, 0));
                }
                ServerActions.sendStep(context, STEP.STEP_REFRESH_USER_INFO);
            }
        });
    }
}
