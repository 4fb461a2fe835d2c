/*
 * Stand-in for the VPN SDK's load steps (the SDK is the maker's and is not served). mStepNum follows
 * the order of a server load; STEP_REFRESH_USER_INFO is sent by VpnAgent.refreshUserInfo.
 */
package co.allconnected.lib.net;

public enum STEP {
    STEP_FAIL_TO_AUTHORIZE(1),
    STEP_FILTER_SERVER_SUCCESS(2),
    STEP_PING_SERVER(3),
    STEP_PING_SERVER_SUCCESS(4),
    STEP_PING_SERVER_ERROR(5),
    STEP_PING_SERVER_IPSEC(6),
    STEP_PING_SERVER_SUCCESS_IPSEC(7),
    STEP_PING_SERVER_ERROR_IPSEC(8),
    STEP_PING_SERVER_CANCEL(9),
    STEP_REFRESH_USER_INFO(10),
    STEP_FINISH(11);

    public final int mStepNum;

    STEP(int stepNum) {
        mStepNum = stepNum;
    }
}
