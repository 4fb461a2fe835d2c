/*
 * Stand-in for the VPN SDK's broadcast actions (the SDK is the maker's and is not served).
 */
package co.allconnected.lib.utils;

import android.content.Context;
import android.content.Intent;

import co.allconnected.lib.net.STEP;

public class ServerActions {
    /** The action of the broadcasts that carry a net.STEP as the "step" extra. */
    public static String getStepAction(Context context) {
        return context.getPackageName() + ".SERVER_STEP";
    }

    public static void sendStep(Context context, STEP step) {
        Intent intent = new Intent(getStepAction(context));
        intent.setPackage(context.getPackageName());
        intent.putExtra("step", step);
        context.sendBroadcast(intent);
    }
}
