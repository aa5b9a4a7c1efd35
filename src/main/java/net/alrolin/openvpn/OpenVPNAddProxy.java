/*
 * Adds a proxy, or edits the one named in the PROXY_NAME extra. The form is filled only once the
 * service is bound, because the proxy store lives in the service. Saving checks the required
 * fields, writes the entry, tells the other screens to refresh and closes the form.
 */
package net.alrolin.openvpn;

import android.app.PendingIntent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.misaki.benzupnet.R;

import model.StatusEvent;

/** The form that adds a proxy, or edits the one named by the extra PROXY_NAME. */
public class OpenVPNAddProxy extends OpenVPNClientBase implements View.OnClickListener {
    private EditText name;
    private EditText host;
    private EditText port;
    private EditText username;
    private EditText password;
    private String editedName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_add_proxy);
        name = findViewById(R.id.proxy_name);
        host = findViewById(R.id.proxy_host);
        port = findViewById(R.id.proxy_port);
        username = findViewById(R.id.proxy_username);
        password = findViewById(R.id.proxy_password);
        findViewById(R.id.proxy_save).setOnClickListener(this);
        // null when adding a new proxy rather than editing one.
        editedName = getIntent().getStringExtra("net.alrolin.openvpn.PROXY_NAME");
        bindVpnService();
    }

    @Override
    protected void onDestroy() {
        unbindVpnService();
        super.onDestroy();
    }

    /**
     * Called once the service binds; fills the form only when the edited proxy is in the store.
     */
    @Override
    public void refreshStatus() {
        ProxyList.Item item = getProxyStore().findProxy(editedName);
        if (item != null) {
            name.setText(editedName);
            host.setText(item.host);
            port.setText(String.valueOf(item.port));
            username.setText(item.username);
            password.setText(item.password);
        }
    }

    @Override
    public void onClick(View view) {
        ProxyList proxyStore = getProxyStore();
        // Checks name, host and port in that order; only the first empty one gets the error mark,
        // and nothing is saved.
        for (EditText required : new EditText[]{name, host, port}) {
            if (required.getText().toString().trim().isEmpty()) {
                required.setError(getString(R.string.proxy_field_required));
                return;
            }
        }
        // While unbound there is no store to write to, so the form stays open unchanged.
        if (proxyStore == null) {
            return;
        }
        ProxyList.Item item = new ProxyList.Item();
        item.host = host.getText().toString().trim();
        item.port = Integer.parseInt(port.getText().toString().trim());
        item.username = username.getText().toString();
        item.password = password.getText().toString();
        String newName = name.getText().toString().trim();
        if (editedName != null) {
            // Removing the old name first makes a changed name a rename instead of a second entry.
            proxyStore.proxies.remove(editedName);
        }
        proxyStore.proxies.put(newName, item);
        proxyStore.modified = true;
        proxyStore.save();
        // skipSelf keeps this closing screen from handling its own refresh event.
        startStatusUpdates(true);
        finish();
    }

    @Override
    public void onStatusChanged(StatusEvent status) {
    }

    @Override
    public PendingIntent createPendingIntent(int requestCode) {
        // The notification opens this same form again, with the same extras.
        return PendingIntent.getActivity(this, requestCode, getIntent(), PendingIntent.FLAG_IMMUTABLE);
    }
}
