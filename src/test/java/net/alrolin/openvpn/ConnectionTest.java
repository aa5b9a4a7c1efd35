/*
 * Tests the connection flow end to end: Connect with consent, the status and byte counts,
 * Disconnect, the foreground notification, autostart by profile name, the leave dialog, and the
 * errors that ClientAPI_Client reports. Most profiles point at a serve() port; port 1 is used
 * where a refused connection is wanted.
 */
package net.alrolin.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;

public class ConnectionTest extends AppTest {
    private void connectTo(String profile) throws Exception {
        service.profiles.store("a", profile);
        start(new Intent());
        connect();
        // Waiting on the status text is what makes the connection thread's CONNECTED event visible
        // to the assertions after it.
        await(() -> client.statusText.getText().toString().equals("Connected"));
    }

    @Test
    public void connectShowsConnectedAndTheBytesIn() throws Exception {
        connectTo(remote(serve("hello")));
        assertEquals(View.VISIBLE, client.disconnectButton.getVisibility());
        assertTrue(!client.profileSpinner.isEnabled());
        // The server sends "hello", five bytes, shown as "In 5 B"; the duration has to reach at
        // least one second.
        await(() -> client.statusDetail.getText().toString().matches("Duration 0:00:0[1-9] +In 5 B.*"));
    }

    @Test
    public void disconnectBringsBackConnect() throws Exception {
        connectTo(remote(serve("")));
        client.disconnectButton.performClick();
        deliver();
        await(() -> client.connectButton.getVisibility() == View.VISIBLE);
        assertEquals("Disconnected", client.statusText.getText().toString());
    }

    @Test
    public void notificationOpensTheMainScreen() throws Exception {
        connectTo(remote(serve("")));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OpenVPNClient.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void autostartConnectsAndFinishes() throws Exception {
        service.profiles.store("a", remote(serve("")));
        // A second profile makes sure autostart goes by name and does not just take the only
        // profile.
        service.profiles.store("b", remote(1));
        start(new Intent().putExtra("net.alrolin.openvpn.AUTOSTART_PROFILE_NAME", "a"));
        // -1 is RESULT_OK, the VPN consent.
        answer(-1, null);
        deliver();
        await(client::isFinishing);
        assertEquals("a", service.currentProfile.name);
    }

    @Test
    public void autostartOfAnUnknownProfileSaysSo() throws Exception {
        service.profiles.store("a", remote(1));
        start(new Intent().putExtra("net.alrolin.openvpn.AUTOSTART_PROFILE_NAME", "zz"));
        assertEquals("zz", dialogMessage());
    }

    @Test
    public void okLeavesTheVpnUpAndExitStopsIt() throws Exception {
        connectTo(remote(serve("")));
        client.onBackPressed();
        confirm();
        assertTrue(client.isFinishing());
        client.onDestroy();
        deliver();
        // The positive button closes the screen but leaves the service active; the neutral one
        // below stops it.
        assertTrue(service.active);
        start(new Intent());
        client.onBackPressed();
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(client.isFinishing());
        client.onDestroy();
        deliver();
        await(() -> !service.active);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void refusalsAndErrorsAreShown() throws Exception {
        // Each case pairs a profile with text that its error dialog must contain: a missing
        // remote, dev tap, auth-user-pass with no credentials typed, and a remote on port 1 that
        // refuses the connection.
        String[][] cases = {
                {"client\n", "no remote"},
                {remote(1) + "dev tap\n", "TAP"},
                {remote(1) + "auth-user-pass\n", "username"},
                {remote(1), "Connection refused"},
        };
        for (String[] refused : cases) {
            // A fresh service for each case, so each lastAlertEvent starts out null.
            bindService();
            service.profiles.store("a", refused[0]);
            start(new Intent());
            connect();
            await(() -> service.lastAlertEvent != null);
            assertTrue(dialogMessage(), dialogMessage().contains(refused[1]));
        }
    }
}
