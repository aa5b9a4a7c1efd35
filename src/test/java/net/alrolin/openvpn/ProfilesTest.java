/*
 * Tests importing profile files, the credential fields each profile shows, how typed credentials
 * are kept, and the rename, delete and forget actions of the profile context menu.
 */
package net.alrolin.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.misaki.benzupnet.R;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class ProfilesTest extends AppTest {
    private void importFile(File file) {
        start(new Intent());
        // Storage permission is granted up front so the import can read a file Uri.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        navigate(R.id.nav_import);
        answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void importedProfileIsListedAndSelected() throws Exception {
        File file = new File(app.getCacheDir(), "home.ovpn");
        Files.write(file.toPath(), remote(1194).getBytes());
        importFile(file);
        // The profile takes the file name without ".ovpn": home.ovpn is listed as home.
        assertEquals("home", client.profileSpinner.getSelectedItem());
        assertEquals(View.VISIBLE, client.mainScrollView.getVisibility());
    }

    @Test
    public void unreadableFileShowsAnError() {
        // This file is never written, so reading it fails and its name must show in the error.
        importFile(new File(app.getCacheDir(), "missing.ovpn"));
        assertTrue(dialogMessage().contains("missing.ovpn"));
        assertTrue(service.profiles.isEmpty());
    }

    @Test
    public void chosenProfileShowsTheCredentialsItNeeds() throws Exception {
        service.profiles.store("a", remote(1) + "auth-user-pass\n");
        // Profile a asks for auth-user-pass and b does not; a is selected at start, and index 1 is
        // b.
        service.profiles.store("b", remote(1) + "<cert>\n</cert>\n");
        start(new Intent());
        assertEquals(View.VISIBLE, client.usernameGroup.getVisibility());
        assertEquals(View.VISIBLE, client.passwordGroup.getVisibility());
        client.profileSpinner.setSelection(1);
        idle();
        assertEquals(View.GONE, client.usernameGroup.getVisibility());
        assertEquals(View.GONE, client.passwordGroup.getVisibility());
        // Choosing a profile stores its name under "profile".
        assertEquals("b", client.preferences.getString("profile", null));
    }

    @Test
    public void typedCredentialsComeBackWhenTheProfileIsShownAgain() throws Exception {
        service.profiles.store("a", remote(1) + "auth-user-pass\n");
        start(new Intent());
        client.inputUsername.setText("user");
        client.inputPassword.setText("secret");
        client.connectButton.performClick();
        answer(Activity.RESULT_OK, null);
        // The default "secret" makes this fail when auth.a is missing, so the value must exist and
        // must not hold the typed password as plain text.
        assertTrue(!client.preferences.getString("auth.a", "secret").contains("secret"));
        // Same service, new activity: the fields refill from what the connect stored.
        start(new Intent());
        assertEquals("user", client.inputUsername.getText().toString());
        assertEquals("secret", client.inputPassword.getText().toString());
    }

    @Test
    public void profileMenuForgetsRenamesAndDeletes() throws Exception {
        service.profiles.store("a", remote(1) + "auth-user-pass\n");
        start(new Intent());
        client.preferences.setString("username.a", "user");
        client.onContextItemSelected(contextItem(client.profileSpinner, R.string.profile_context_forget_creds));
        assertNull(client.preferences.getString("username.a", null));
        assertEquals("", client.inputUsername.getText().toString());
        // An empty name is tried first and must change nothing; the second rename, to b, leaves
        // one profile named b.
        for (String newName : new String[]{"", "b"}) {
            client.onContextItemSelected(contextItem(client.profileSpinner, R.string.profile_context_menu_rename));
            ((EditText) dialog().findViewById(R.id.rename_profile_name)).setText(newName);
            confirm();
        }
        assertEquals("b", client.profileSpinner.getSelectedItem());
        assertEquals(1, service.profiles.size());
        client.onContextItemSelected(contextItem(client.profileSpinner, R.string.profile_context_menu_delete));
        confirm();
        assertTrue(service.profiles.isEmpty());
        // Deleting the last profile brings the welcome group back.
        assertEquals(View.VISIBLE, client.welcomeGroup.getVisibility());
    }
}
