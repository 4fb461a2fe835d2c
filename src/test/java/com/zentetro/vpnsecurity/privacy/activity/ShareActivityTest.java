/*
 * Robolectric tests of the share screen's rows. One row is for a messaging app and appears only
 * when its package is installed, one sends this app's own APK over Bluetooth or toasts a failure,
 * and one opens the system chooser. Each test starts through TestSupport.startApp and reads what a
 * click started with nextStarted.
 */
package com.zentetro.vpnsecurity.privacy.activity;

import static com.zentetro.vpnsecurity.privacy.TestSupport.app;
import static com.zentetro.vpnsecurity.privacy.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;

import com.Thunder.vpn.free.vpn.proxy.R;
import com.zentetro.vpnsecurity.privacy.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    @Before
    public void setUp() {
        TestSupport.startApp();
    }

    private ShareActivity open() {
        return Robolectric.buildActivity(ShareActivity.class).setup().get();
    }

    @Test
    public void whatsAppRowShowsOnlyWhenWhatsAppIsInstalledAndSharesTheStoreLink() {
        // Before the package is installed the row is hidden.
        assertEquals(View.GONE, open().findViewById(R.id.tv_whatsapp_share).getVisibility());

        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // The shadow package manager now reports the package, so the next screen shows the row.
        shadowOf(app().getPackageManager()).installPackage(whatsApp);
        ShareActivity share = open();
        share.findViewById(R.id.tv_whatsapp_share).performClick();
        Intent sent = nextStarted();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        // The text ends with id= followed by this app's package name.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + app().getPackageName()));
    }

    @Test
    public void bluetoothSendsTheAppsApkOrSaysItFailed() throws Exception {
        File apk = new File(app().getFilesDir(), "base.apk");
        assertTrue(apk.createNewFile());
        // Points the app's source path at an empty file, so the sent stream can be matched against
        // that file's Uri.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .applicationInfo.sourceDir = apk.getPath();
        open().findViewById(R.id.tv_bluetooth_share).performClick();
        Intent sent = nextStarted();
        assertEquals("com.android.bluetooth", sent.getPackage());
        assertEquals(Uri.fromFile(apk), sent.getParcelableExtra(Intent.EXTRA_STREAM));

        // From here on, starting an intent that no activity handles throws, so the second click
        // takes the failure path.
        shadowOf(app()).checkActivities(true);
        open().findViewById(R.id.tv_bluetooth_share).performClick();
        assertEquals("Failed to share via Bluetooth, Sorry.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moreOpensTheChooserOverTheTextShare() {
        open().findViewById(R.id.tv_more_share).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(app().getString(R.string.settings_share), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the plain-text share intent under its title.
        assertEquals("text/plain", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }
}
