/*
 * Tests the main screen with no profiles stored, and the about screen reached from the options
 * menu.
 */
package net.alrolin.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.misaki.benzupnet.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainScreenTest extends AppTest {
    @Test
    public void startShowsToolbarNavigationAndWelcome() {
        start(new Intent());
        assertNotNull(client.getSupportActionBar());
        assertEquals(View.VISIBLE, client.findViewById(R.id.bnv).getVisibility());
        assertEquals(View.VISIBLE, client.welcomeGroup.getVisibility());
        // With no profile stored, the welcome group shows in place of the main scroll view.
        assertEquals(View.GONE, client.mainScrollView.getVisibility());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        start(new Intent());
        shadowOf(client).clickMenuItem(R.id.main_info);
        Intent about = shadowOf(client).getNextStartedActivity();
        // The about activity is built from the intent that the menu click started, and then the
        // first child of its content view is read.
        ViewGroup screen = Robolectric.buildActivity(OpenVPNAbout.class, about).setup().get().findViewById(android.R.id.content);
        assertEquals("VPN Client\nVersion 1.0.0", ((TextView) screen.getChildAt(0)).getText().toString());
    }
}
