/*
 * Tests that payload and connection settings reach the request sent to the proxy, the core's
 * timeout, and the config text passed to the service.
 */
package net.alrolin.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;

import com.misaki.benzupnet.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class SettingsTest extends AppTest {
    @Test
    @SuppressWarnings("deprecation")
    public void settingsReachTheProxyAndTheCore() throws Exception {
        service.profiles.store("a", remote(1194));
        proxy(serve(""), "", "");
        start(new Intent());
        navigate(R.id.nav_settings);
        OpenVPNSettings screen = Robolectric.buildActivity(OpenVPNSettings.class,
                shadowOf(client).getNextStartedActivity()).setup().get();
        ((EditTextPreference) screen.findPreference("URL_HOST_KEY")).setText("example.org");
        ((EditTextPreference) screen.findPreference("conn_timeout")).setText("7");
        for (String key : new String[]{"USEKEY_START", "USE_GET", "ONLINE_HOST_KEY"}) {
            ((CheckBoxPreference) screen.findPreference(key)).setChecked(true);
        }
        connect();
        // The headers come after the CONNECT line, in this order, ending with the blank line.
        assertTrue(proxyRequest().endsWith("\r\nHost: example.org\r\nGET http://example.org HTTP/1.0\r\n"
                + "X-Online-Host: example.org\r\n\r\n"));
        // conn_timeout 7 reaches ClientAPI_Client as seconds.
        assertEquals(7, service.client.connectTimeout);
    }

    @Test
    public void contentFollowsThePayloadSettings() throws Exception {
        service.profiles.store("a", remote(1));
        start(new Intent());
        client.preferences.setString("URL_HOST_KEY", "h");
        for (String key : new String[]{"USEKEY_START", "USE_PATCH", "KEEP_ALIVE_KEY", "PULL_KEY"}) {
            client.preferences.setBoolean(key, true);
        }
        // USE_HOST is off, so no Host header line is expected.
        client.preferences.setBoolean("USE_HOST", false);
        // startConnection is called directly, with no button press; its intent is the last service
        // started.
        client.startConnection();
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // The first line carries an empty quoted value, which ClientAPI_Client drops when it
        // builds the CONNECT request.
        assertEquals("http-proxy-option EXT2 \"\"\nhttp-proxy-option EXT2 \"PATCH @h HTTP/1.0\"\n"
                        + "http-proxy-option EXT2 Connection Keep-Alive\npull\n\n",
                started.get(started.size() - 1).getStringExtra("net.alrolin.openvpn.CONTENT"));
    }
}
