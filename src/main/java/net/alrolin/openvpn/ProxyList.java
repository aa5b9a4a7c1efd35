/*
 * Keeps named HTTP proxies in the order they were added, plus the name of the selected one. The
 * constructor loads them once from proxies.json in the app's files directory, and save() writes
 * them back. Only select() sets modified, and save() writes nothing while modified is false, so
 * code that edits the public proxies map directly must set modified itself for the change to be
 * stored. The selected name can outlive its entry, so getSelectedName() checks it against the map.
 */
package net.alrolin.openvpn;

import android.content.Context;
import android.util.Log;

import com.misaki.benzupnet.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;

/** The HTTP proxies, in the order added, and the one selected; kept in a file in the app's private files. */
public class ProxyList {
    public static class Item {
        public String host;
        public int port;
        public String username = "";
        public String password = "";
    }

    public final LinkedHashMap<String, Item> proxies = new LinkedHashMap<>();
    public final String noneName;
    public boolean modified;
    private String selected;
    private final File file;

    public ProxyList(Context context) {
        noneName = context.getString(R.string.proxy_none);
        file = new File(context.getFilesDir(), "proxies.json");
        if (!file.exists()) {
            return;
        }
        try {
            // A file that fails to read or parse is logged and leaves the list as far as it got:
            // entries put before a bad one stay, and selected stays null.
            JSONObject stored = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            JSONArray items = stored.getJSONArray("proxies");
            for (int i = 0; i < items.length(); i++) {
                JSONObject json = items.getJSONObject(i);
                Item item = new Item();
                item.host = json.getString("host");
                item.port = json.getInt("port");
                item.username = json.getString("username");
                item.password = json.getString("password");
                proxies.put(json.getString("name"), item);
            }
            // save() puts a null selected, which removes the key, so a missing key must read back
            // as null and not as text.
            selected = stored.optString("selected", null);
        } catch (IOException | JSONException e) {
            Log.e("ProxyList", "load", e);
        }
    }

    /** The selected proxy's name; with none selected, noneName when noneIfUnselected, else null. */
    public String getSelectedName(boolean noneIfUnselected) {
        if (selected != null && proxies.containsKey(selected)) {
            return selected;
        }
        return noneIfUnselected ? noneName : null;
    }

    public boolean isNone(String name) {
        return name == null || name.equals(noneName);
    }

    public Item findProxy(String name) {
        return name == null ? null : proxies.get(name);
    }

    public void select(String name) {
        // Null and noneName both clear the selection, so a proxy whose name equals noneName can
        // never be selected.
        selected = isNone(name) ? null : name;
        modified = true;
    }

    public void save() {
        if (!modified) {
            return;
        }
        // FileOutputStream truncates the old file first, and modified is cleared only after the
        // write, so a failed save is retried by the next call.
        try (OutputStream out = new FileOutputStream(file)) {
            JSONArray items = new JSONArray();
            for (String name : proxies.keySet()) {
                Item item = proxies.get(name);
                items.put(new JSONObject().put("name", name).put("host", item.host).put("port", item.port)
                        .put("username", item.username).put("password", item.password));
            }
            out.write(new JSONObject().put("proxies", items).put("selected", selected).toString()
                    .getBytes(StandardCharsets.UTF_8));
            modified = false;
        } catch (IOException | JSONException e) {
            Log.e("ProxyList", "save", e);
        }
    }
}
