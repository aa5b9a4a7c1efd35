/*
 * Tests the add-proxy form, the proxy spinner and its context menu, and a connect whose CONNECT
 * request the serve() server reads as the proxy.
 */
package net.alrolin.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.misaki.benzupnet.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ProxyTest extends AppTest {
    private OpenVPNAddProxy form;

    /**
     * Forms are built from the intent the client started, or from an empty one for a form opened
     * on its own.
     */
    private void openForm(Intent intent) {
        form = Robolectric.buildActivity(OpenVPNAddProxy.class, intent).setup().get();
        idle();
    }

    private EditText field(int id) {
        return form.findViewById(id);
    }

    private void save(String name, String host, String port) {
        field(R.id.proxy_name).setText(name);
        field(R.id.proxy_host).setText(host);
        field(R.id.proxy_port).setText(port);
        form.findViewById(R.id.proxy_save).performClick();
        idle();
    }

    @Test
    public void addedProxyIsListedAndStaysChosenAfterARestart() throws Exception {
        service.profiles.store("a", remote(1));
        start(new Intent());
        navigate(R.id.nav_proxy);
        openForm(shadowOf(client).getNextStartedActivity());
        save("office", "127.0.0.1", "3128");
        assertEquals(View.VISIBLE, client.proxyGroup.getVisibility());
        // Two entries with one proxy stored.
        assertEquals(2, client.proxySpinner.getCount());
        client.proxySpinner.setSelection(0);
        // A fresh service and activity, so the choice of office must come back from what was
        // saved.
        bindService();
        start(new Intent());
        assertEquals("office", client.proxySpinner.getSelectedItem());
    }

    @Test
    public void formWithoutAHostIsNotSaved() {
        openForm(new Intent());
        save("office", "", "3128");
        // An empty host sets an error on that field, and nothing is stored.
        assertNotNull(field(R.id.proxy_host).getError());
        assertTrue(service.proxies.proxies.isEmpty());
    }

    @Test
    public void proxyMenuEditsForgetsAndDeletes() throws Exception {
        service.profiles.store("a", remote(1));
        proxy(1, "user", "secret");
        start(new Intent());
        client.onContextItemSelected(contextItem(client.proxySpinner, R.string.proxy_context_edit));
        openForm(shadowOf(client).getNextStartedActivity());
        assertEquals("user", field(R.id.proxy_username).getText().toString());
        // Saving the edit form under the same name replaces port 1 with 2.
        save("office", "127.0.0.1", "2");
        assertEquals(2, service.proxies.findProxy("office").port);
        client.onContextItemSelected(contextItem(client.proxySpinner, R.string.proxy_context_forget_creds));
        assertEquals("", service.proxies.findProxy("office").password);
        client.onContextItemSelected(contextItem(client.proxySpinner, R.string.proxy_context_delete));
        confirm();
        assertNull(service.proxies.findProxy("office"));
        assertEquals(View.GONE, client.proxyGroup.getVisibility());
    }

    @Test
    public void connectGoesThroughTheChosenProxy() throws Exception {
        service.profiles.store("a", remote(1194));
        // The server answers 200 and then stays open, so the connection counts as made.
        proxy(serve("HTTP/1.0 200 OK\r\n\r\n"), "user", "secret");
        start(new Intent());
        connect();
        String request = proxyRequest();
        // Only the CONNECT line to the profile's remote, the Basic header built from the proxy's
        // username and password, and the closing blank line; no payload headers appear here.
        assertEquals("CONNECT 127.0.0.1:1194 HTTP/1.0\r\nProxy-Authorization: Basic dXNlcjpzZWNyZXQ=\r\n\r\n", request);
        // bytesOut counts exactly the request written to the proxy; it is ASCII and under 1024
        // bytes, so its length is the count shown in bytes.
        await(() -> client.statusDetail.getText().toString().contains("Out " + request.length() + " B"));
        assertEquals("Connected", client.statusText.getText().toString());
    }
}
