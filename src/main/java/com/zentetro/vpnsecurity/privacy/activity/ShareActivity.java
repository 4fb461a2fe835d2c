/*
 * Offers three ways to share the app: WhatsApp, whose button is hidden when that package is not
 * installed, Bluetooth and a system chooser. WhatsApp and the chooser send the intent built by
 * EventTracker.createShareIntent, while Bluetooth sends the installed APK file itself as a file
 * Uri. Every button click sets launchedExternal, which onStop turns into returnedFromShare and
 * onStart then clears.
 */
package com.zentetro.vpnsecurity.privacy.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.Thunder.vpn.free.vpn.proxy.R;
import com.zentetro.vpnsecurity.privacy.utils.ToastHelper;
import com.zentetro.vpnsecurity.privacy.utils.EventTracker;

import java.io.File;

public class ShareActivity
        extends BaseActivity {
    private boolean returnedFromShare;
    private boolean launchedExternal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        if (!EventTracker.isAppInstalled(this, "com.whatsapp")) {
            findViewById(R.id.tv_whatsapp_share).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tv_whatsapp_share).setOnClickListener(shareClickListener);
        }
        findViewById(R.id.tv_bluetooth_share).setOnClickListener(shareClickListener);
        findViewById(R.id.tv_more_share).setOnClickListener(shareClickListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (returnedFromShare) {
            returnedFromShare = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only a stop that follows a share click sets returnedFromShare; leaving the screen any
        // other way leaves both flags false.
        if (launchedExternal) {
            launchedExternal = false;
            returnedFromShare = true;
        }
    }

    private Uri getApkUri() {
        try {
            // The APK path comes from this package's own ApplicationInfo; a missing file or any
            // Throwable yields null.
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), 0);
            File apkFile = new File(info.sourceDir);
            if (apkFile.exists()) {
                return Uri.fromFile(apkFile);
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return null;
    }

    private void shareToPackage(String packageName) {
        Uri apkUri = getApkUri();
        // Without an APK Uri nothing is sent and no message is shown, although the click still
        // counted as launching an external app.
        if (apkUri == null) return;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("*/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, apkUri);
        // With a fixed package, startActivity lets ActivityNotFoundException escape to the caller
        // when that package has no matching activity.
        shareIntent.setPackage(packageName);
        startActivity(shareIntent);
    }

    private void shareViaWhatsApp() {
        Intent shareIntent = EventTracker.createShareIntent(this);
        shareIntent.setPackage("com.whatsapp");
        try {
            startActivity(shareIntent);
        } catch (ActivityNotFoundException e) {
            ToastHelper.showMessage(this, "Failed to launch WhatsApp, Sorry.");
        }
    }

    private void shareViaBluetooth() {
        // A Throwable is caught because the Bluetooth package may not handle ACTION_SEND on every
        // device; the user is told that the share failed.
        try {
            shareToPackage("com.android.bluetooth");
        } catch (Throwable error) {
            error.printStackTrace();
            ToastHelper.showMessage(this, "Failed to share via Bluetooth, Sorry.");
        }
    }

    private void shareViaMore() {
        // The chooser is titled with settings_share and lets the user pick any app that accepts
        // the share intent.
        startActivity(Intent.createChooser(EventTracker.createShareIntent(this), getString(R.string.settings_share)));
    }

    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Set before dispatch, so it is true even when the chosen share returns early or
            // fails.
            launchedExternal = true;
            switch (v.getId()) {
                case R.id.tv_whatsapp_share:
                    shareViaWhatsApp();
                    break;
                case R.id.tv_bluetooth_share:
                    shareViaBluetooth();
                    break;
                case R.id.tv_more_share:
                    shareViaMore();
                    break;
            }
        }
    };
}
