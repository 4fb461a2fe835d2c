/*
 * Builds the settings screen: a toolbar with an up button, an about link, two switches and, only
 * when VpnAgent reports protocol switching enabled, a protocol radio group. Each control is first
 * set from stored state and only then given its listener, so opening the screen writes nothing
 * back. Both switches share switchListener, which tells them apart by view id. Turning the
 * notification switch off saves the change and then opens a confirmation dialog whose "no" button
 * turns it back on.
 */
package com.zentetro.vpnsecurity.privacy.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import co.allconnected.lib.ACVpnService;
import co.allconnected.lib.VpnAgent;

import com.Thunder.vpn.free.vpn.proxy.R;
import com.zentetro.vpnsecurity.privacy.utils.AutoStartPrefs;

public class SettingsActivity extends BaseActivity {
    private Context context;
    /**
     * Kept as a field so the dialog's "no" button can flip it back on after the screen is built.
     */
    private SwitchCompat notificationSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        context = this;
        initViews();
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.textview_about_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, AboutActivity.class));
            }
        });

        SwitchCompat autoStart = findViewById(R.id.connect_vpn_starts_btn);
        notificationSwitch = findViewById(R.id.switchNotification);
        // Checked states are restored before the listeners below are attached, so restoring them
        // neither saves the preferences again nor opens the notification dialog.
        autoStart.setChecked(AutoStartPrefs.isConnectOnStart(context));
        notificationSwitch.setChecked(ACVpnService.isNotificationEnabled(context));
        autoStart.setOnCheckedChangeListener(switchListener);
        notificationSwitch.setOnCheckedChangeListener(switchListener);
        // The connection-mode label, group, option labels and divider are made visible only in
        // this case; otherwise they keep whatever visibility the layout gives them.
        if (VpnAgent.getInstance(context).isProtocolSwitchEnabled()) {
            findViewById(R.id.tvConnectionMode).setVisibility(View.VISIBLE);
            RadioGroup modeGroup = findViewById(R.id.rgMode);
            modeGroup.setVisibility(View.VISIBLE);
            findViewById(R.id.tvOpenVpn).setVisibility(View.VISIBLE);
            findViewById(R.id.tvIPsec).setVisibility(View.VISIBLE);
            findViewById(R.id.divider1).setVisibility(View.VISIBLE);
            // Only the exact value "ov" preselects OpenVPN; any other value, null included,
            // preselects IPsec. This is done before the listener is set, so opening the screen
            // applies no protocol.
            if (TextUtils.equals(VpnAgent.getInstance(context).getProtocol(), "ov")) {
                modeGroup.check(R.id.rbOpenVpn);
            } else {
                modeGroup.check(R.id.rbIPsec);
            }
            modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    VpnAgent agent = VpnAgent.getInstance(context);
                    // Each choice stores the protocol code and applies it at once; a checked id
                    // matching neither button does nothing.
                    if (checkedId == R.id.rbOpenVpn) {
                        agent.setProtocol("ov");
                        agent.applyProtocol();
                    } else if (checkedId == R.id.rbIPsec) {
                        agent.setProtocol("ipsec");
                        agent.applyProtocol();
                    }
                }
            });
        }
    }

    private void showNotificationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.notification_switch_title);
        builder.setMessage(R.string.notification_switch_message);

        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // setChecked(true) fires switchListener again with isChecked true, which
                // re-enables notifications in ACVpnService; no dialog opens on that path.
                notificationSwitch.setChecked(true);
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming only closes the dialog and leaves notifications disabled as already
                // saved.
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.show();
        // Only outside touches are blocked; a back press can still cancel the dialog, which leaves
        // notifications off just like the yes button.
        dialog.setCanceledOnTouchOutside(false);
    }

    private CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.getId() == R.id.connect_vpn_starts_btn) {
                AutoStartPrefs.setConnectOnStart(context, isChecked);
            } else if (buttonView.getId() == R.id.switchNotification) {
                // The setting is saved before the dialog appears, so the dialog only offers to
                // undo a change already made.
                ACVpnService.setNotificationEnabled(context, isChecked);

                if (!isChecked) {
                    showNotificationDialog();
                }
            }
        }
    };
}
