package net.alrolin.openvpn;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.misaki.benzupnet.R;

/** The payload, connection and screen settings, in the default SharedPreferences that startConnection reads. */
public class OpenVPNSettings extends PreferenceActivity {
    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
