/*
 * Stand-in for the VPN SDK's server loader (the SDK is the maker's and is not served; there is no
 * server-list service here). It reads the free server list from servers.json in the app's files
 * folder, {"free": [{"type": 0, "flag": "US", "host": "127.0.0.1", "port": 8080}, ...]}, keeps the
 * auto-select rows (type 2) and the rows with a host, pings each server (type 0) with a TCP connect,
 * gives each area row (type 1) the delay 10000 when a server of its area answered, and hands the
 * list to VpnAgent. Loads run one after another on a background thread; every step is broadcast
 * on the main thread with ServerActions.sendStep.
 */
package co.allconnected.lib.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import co.allconnected.lib.VpnAgent;
import co.allconnected.lib.model.ServerType;
import co.allconnected.lib.model.VpnServer;
import co.allconnected.lib.utils.ServerActions;

public class ServerLoadTask implements Runnable {
    public static final String FILE_NAME = "servers.json";
    private static final int PING_TIMEOUT_MS = 1500;
    private static final int AREA_DELAY = 10000;
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /** Loads queued or running, until their STEP_FINISH is broadcast. */
    private static final List<ServerLoadTask> LIVE = new CopyOnWriteArrayList<>();
    private static volatile STEP step = STEP.STEP_FINISH;

    private final Context context;
    private final String protocol;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;

    private ServerLoadTask(Context context, String protocol) {
        this.context = context.getApplicationContext();
        this.protocol = protocol;
    }

    /** Queues a load that pings under protocol ("ov", else the IPsec steps). */
    public static void start(Context context, String protocol) {
        ServerLoadTask task = new ServerLoadTask(context, protocol);
        LIVE.add(task);
        EXECUTOR.execute(task);
    }

    public static boolean isRunning() {
        return !LIVE.isEmpty();
    }

    /** The last step broadcast. */
    public static STEP getStep() {
        return step;
    }

    /** Cancels, or lets go on, every load queued or running now. */
    public static void setCancelled(boolean cancelled) {
        for (ServerLoadTask task : LIVE) {
            task.cancelled = cancelled;
        }
    }

    @Override
    public void run() {
        try {
            load();
        } finally {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    LIVE.remove(ServerLoadTask.this);
                    broadcast(STEP.STEP_FINISH);
                }
            });
        }
    }

    private void load() {
        final List<VpnServer> servers;
        try {
            servers = readServers();
        } catch (IOException | JSONException e) {
            publish(STEP.STEP_FAIL_TO_AUTHORIZE);
            return;
        }
        publish(STEP.STEP_FILTER_SERVER_SUCCESS);

        boolean openVpn = TextUtils.equals(protocol, "ov");
        publish(openVpn ? STEP.STEP_PING_SERVER : STEP.STEP_PING_SERVER_IPSEC);
        Set<String> reachableAreas = new HashSet<>();
        for (VpnServer server : servers) {
            if (cancelled) {
                publish(STEP.STEP_PING_SERVER_CANCEL);
                return;
            }
            if (server.type == 0) {
                server.delay = ping(server);
                if (server.delay >= 0) {
                    reachableAreas.add(server.flag);
                }
            }
        }
        for (VpnServer server : servers) {
            if (server.type == 1) {
                server.delay = reachableAreas.contains(server.flag) ? AREA_DELAY : -1;
            }
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                VpnAgent.getInstance(context).setServers(ServerType.FREE, servers);
            }
        });
        if (reachableAreas.isEmpty()) {
            publish(openVpn ? STEP.STEP_PING_SERVER_ERROR : STEP.STEP_PING_SERVER_ERROR_IPSEC);
        } else {
            publish(openVpn ? STEP.STEP_PING_SERVER_SUCCESS : STEP.STEP_PING_SERVER_SUCCESS_IPSEC);
        }
    }

    private List<VpnServer> readServers() throws IOException, JSONException {
        File file = new File(context.getFilesDir(), FILE_NAME);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        JSONArray rows = new JSONObject(text).getJSONArray("free");
        List<VpnServer> servers = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            VpnServer server = new VpnServer();
            server.type = row.optInt("type", 0);
            server.flag = row.optString("flag", null);
            server.host = row.optString("host", null);
            server.port = row.optInt("port", 0);
            if (server.type == 2 || !TextUtils.isEmpty(server.host)) {
                servers.add(server);
            }
        }
        return servers;
    }

    /** The time of a TCP connect in ms, or -1 when it is refused or times out. */
    private static int ping(VpnServer server) {
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(server.host, server.port), PING_TIMEOUT_MS);
            return (int) ((System.nanoTime() - start) / 1_000_000);
        } catch (IOException | IllegalArgumentException e) {
            return -1;
        }
    }

    private void publish(final STEP next) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                broadcast(next);
            }
        });
    }

    private void broadcast(STEP next) {
        step = next;
        ServerActions.sendStep(context, next);
    }
}
