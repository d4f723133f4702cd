/*
 * Shows a preference screen under a toolbar with a back button. onCreate adds SettingFragment only
 * on a fresh start, and the fragment loads the preference XML and, on API 26 and up, makes one
 * preference open the system settings page of the app's notification channel. The home button
 * finishes the activity.
 */
package tw.com.lanvotix.android.gnntube.view;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import tw.com.lanvotix.android.gnntube.R;
import tw.com.lanvotix.android.gnntube.fcm.FcmMessagingImpl;
import tw.com.lanvotix.android.gnntube.utils.SharePreference;
import tw.com.lanvotix.android.gnntube.utils.ToolBarManager;

/**
 * The notification settings, kept in the default shared preferences where the app reads them.
 */
public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        ToolBarManager.initToolBarWithBackButton(this, toolbar, R.string.setting);
        // On recreation the fragment manager restores the fragment it already had, so adding one
        // here as well would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.setting_content, new SettingFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's back button arrives as android.R.id.home; returning true marks the item
        // handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SettingFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // From API 26 the notification channel carries the sound and vibration, so that
            // version of the screen links to the channel's system settings instead.
            addPreferencesFromResource(R.xml.setting_preferences);
            Preference channel = findPreference(SharePreference.KEY_GO_TO_SYSTEM_NOTIFICATION_SETTING);
            // findPreference returns null when the XML has no preference with that key, and then
            // no listener is set.
            if (channel != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channel.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        FcmMessagingImpl.setNotificationChannel(getActivity());
                        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                        // The package and channel id extras make the system open this one
                        // channel's page rather than the app's whole notification list.
                        intent.putExtra(Settings.EXTRA_CHANNEL_ID, FcmMessagingImpl.NOTIFICATION_CHANNEL_ID);
                        startActivity(intent);
                        return true;
                    }
                });
            }
        }
    }
}
