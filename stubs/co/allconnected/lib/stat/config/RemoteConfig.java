/*
 * Stand-in for the VPN SDK's remote config (the SDK is the maker's and is not served; there is no
 * config server here). The configs are the top-level objects of remote_config.json in the app's
 * files folder, read at each call.
 */
package co.allconnected.lib.stat.config;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class RemoteConfig {
    private static final String FILE_NAME = "remote_config.json";
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** The object under name, or null when the file, the name or the object is missing or bad. */
    public static JSONObject getJsonConfig(String name) {
        if (appContext == null) {
            return null;
        }
        File file = new File(appContext.getFilesDir(), FILE_NAME);
        if (!file.exists()) {
            return null;
        }
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            return new JSONObject(text).optJSONObject(name);
        } catch (IOException | JSONException e) {
            Log.w("RemoteConfig", "cannot read " + file, e);
            return null;
        }
    }
}
