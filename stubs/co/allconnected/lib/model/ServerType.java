/*
 * Stand-in for the VPN SDK's server list types (the SDK is the maker's and is not served).
 */
package co.allconnected.lib.model;

public enum ServerType {
    FREE
}
