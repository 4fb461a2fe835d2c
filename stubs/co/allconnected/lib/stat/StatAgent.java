/*
 * Stand-in for the VPN SDK's analytics (the SDK is the maker's and is not served; there is no
 * analytics service here): each event is written to the log with its values.
 */
package co.allconnected.lib.stat;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class StatAgent {
    public static final String TAG = "StatAgent";

    public static void logEvent(Context context, String name, Map<String, String> values) {
        Log.i(TAG, name + " " + values);
    }
}
