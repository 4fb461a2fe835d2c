package com.zentetro.vpnsecurity.privacy.activity;

import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's screens. The up arrow of the action bar or toolbar closes the screen.
 */
public class BaseActivity extends AppCompatActivity {
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
