/*
 * Stand-in for the VPN SDK's server model (the SDK is the maker's and is not served). A row of the
 * server list file, see net.ServerLoadTask.
 */
package co.allconnected.lib.model;

import java.io.Serializable;
import java.util.Objects;

public class VpnServer implements Serializable {
    /** 0: a server, 1: an area row resolved with VpnAgent.findBestServer, 2: the auto-select row. */
    public int type;
    /** Measured ping in ms; negative when not reachable; 10000 on an area row that can be resolved. */
    public int delay;
    /** The server's country, which is also its area. */
    public String flag;
    public String host;
    /** The TCP port the server is pinged on. */
    public int port;

    public boolean isSameArea(VpnServer other) {
        return other != null && Objects.equals(flag, other.flag);
    }
}
