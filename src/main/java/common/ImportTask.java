/*
 * Imports a profile from a content Uri. It takes the name from the provider's display name, or
 * else the Uri's last path segment, and drops a .ovpn ending. It then reads the whole file as
 * UTF-8 and stores it, and selects it on the profile screen.
 */
package common;

import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.misaki.benzupnet.R;

import net.alrolin.openvpn.OpenVPNClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** 0: stores the file behind the Uri as a profile named after the file, and selects it. */
public final class ImportTask implements Runnable {
    private final OpenVPNClient client;
    private final String uri;

    public ImportTask(OpenVPNClient client, String uri, int task) {
        this.client = client;
        this.uri = uri;
    }

    @Override
    public void run() {
        Uri source = Uri.parse(uri);
        // Fallback name for when the provider has no display name to give.
        String name = source.getLastPathSegment();
        try (Cursor cursor = client.getContentResolver().query(source,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        }
        // Strips a trailing .ovpn in any letter case, so "Work.OVPN" becomes "Work"; other names
        // stay as they are.
        name = name.replaceFirst("(?i)\\.ovpn$", "");
        try (InputStream in = client.getContentResolver().openInputStream(source)) {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop; 0-byte reads just
            // loop again.
            for (int n; (n = in.read(buffer)) >= 0; ) {
                content.write(buffer, 0, n);
            }
            client.getProfiles().store(name, new String(content.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any failure to open, read or store the file shows the error and skips the refresh
            // below.
            client.showDialog(client.getString(R.string.import_error), e.toString(), null);
            return;
        }
        client.refreshProfileUi(client.isServiceBound(), 0x10000, name);
    }
}
