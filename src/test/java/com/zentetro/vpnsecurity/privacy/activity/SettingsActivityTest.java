/*
 * Robolectric tests of the settings screen: the connect-on-start and notification switches, the
 * protocol chooser that remote config unhides, and the about row with the up arrow. Each test
 * starts through TestSupport.startApp and builds fresh screens with open, so opening a second
 * screen checks that a value was saved, not just drawn.
 */
package com.zentetro.vpnsecurity.privacy.activity;

import static com.zentetro.vpnsecurity.privacy.TestSupport.app;
import static com.zentetro.vpnsecurity.privacy.TestSupport.idle;
import static com.zentetro.vpnsecurity.privacy.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import co.allconnected.lib.ACVpnService;
import co.allconnected.lib.VpnAgent;

import com.Thunder.vpn.free.vpn.proxy.R;
import com.zentetro.vpnsecurity.privacy.TestSupport;
import com.zentetro.vpnsecurity.privacy.utils.AutoStartPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Before
    public void setUp() {
        TestSupport.startApp();
    }

    private SettingsActivity open() {
        // setup runs the activity through create, start and resume, so its views are ready.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private void answerNotificationDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void switchesShowAndSaveTheirValues() {
        SettingsActivity settings = open();
        SwitchCompat autoStart = settings.findViewById(R.id.connect_vpn_starts_btn);
        // Defaults: connect on start off, notifications on.
        assertFalse(autoStart.isChecked());
        assertTrue(((SwitchCompat) settings.findViewById(R.id.switchNotification)).isChecked());
        autoStart.performClick();
        assertTrue(AutoStartPrefs.isConnectOnStart(app()));
        // A newly built screen reads the saved flag back.
        assertTrue(((SwitchCompat) open().findViewById(R.id.connect_vpn_starts_btn)).isChecked());
    }

    @Test
    public void turningNotificationsOffAsksAndNoTurnsThemBackOn() {
        SwitchCompat notification = open().findViewById(R.id.switchNotification);
        notification.performClick();
        // The service setting goes off at the click, before the dialog is answered.
        assertFalse(ACVpnService.isNotificationEnabled(app()));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        answerNotificationDialog(DialogInterface.BUTTON_NEGATIVE);
        // The negative button puts both the switch and the service setting back on.
        assertTrue(notification.isChecked());
        assertTrue(ACVpnService.isNotificationEnabled(app()));

        notification.performClick();
        answerNotificationDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(notification.isChecked());
        // After the positive button the off state sticks, also for a new screen.
        assertFalse(((SwitchCompat) open().findViewById(R.id.switchNotification)).isChecked());
    }

    @Test
    public void protocolChooserShowsOnlyWhenTheRemoteConfigAllowsIt() throws Exception {
        // With no remote config file in place the chooser stays hidden.
        assertEquals(View.GONE, open().findViewById(R.id.rgMode).getVisibility());

        TestSupport.writeFile("remote_config.json", "{\"protocol_switch_config\": {\"enabled\": true}}");
        SettingsActivity settings = open();
        RadioGroup modes = settings.findViewById(R.id.rgMode);
        assertEquals(View.VISIBLE, modes.getVisibility());
        // IPsec is the preset choice.
        assertEquals(R.id.rbIPsec, modes.getCheckedRadioButtonId());
        settings.findViewById(R.id.rbOpenVpn).performClick();
        // Choosing OpenVPN sets the agent's protocol to "ov", and a new screen shows it checked.
        assertEquals("ov", VpnAgent.getInstance(app()).getProtocol());
        assertEquals(R.id.rbOpenVpn, ((RadioGroup) open().findViewById(R.id.rgMode)).getCheckedRadioButtonId());
    }

    @Test
    public void aboutRowOpensAboutAndUpClosesTheScreen() {
        SettingsActivity settings = open();
        settings.findViewById(R.id.textview_about_us).performClick();
        assertEquals(AboutActivity.class.getName(), nextStarted().getComponent().getClassName());
        // BaseActivity handles the home item by finishing the screen.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }
}
