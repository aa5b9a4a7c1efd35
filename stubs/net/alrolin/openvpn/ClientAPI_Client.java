/*
 * Stand-in for the native VPN core, which can't be had here. It builds no tunnel device (none can
 * be built here): it checks the config, opens one TCP connection to the config's first remote,
 * through an HTTP proxy when one is given, and counts the bytes of that connection until stop()
 * or until the peer closes. OpenVPNService runs connect() on a thread of its own.
 */
package net.alrolin.openvpn;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClientAPI_Client {
    private static final int DEFAULT_TIMEOUT_SECONDS = 30;

    public String config = "";
    public String username;
    public String password;
    /** seconds; 0 takes the core's own */
    public int connectTimeout;
    public String protoOverride;
    public String ipv6;
    public String compressionMode;
    public String proxyHost;
    public int proxyPort;
    public String proxyUsername;
    public String proxyPassword;

    private volatile boolean stopped;
    private volatile Socket socket;
    private volatile long bytesIn;
    private volatile long bytesOut;
    private volatile long lastPacketReceived = -1;

    /** Reports CONNECTED, DISCONNECTED, TAP_NOT_SUPPORTED, or ERROR with its text; called on connect()'s thread. */
    protected void event(String name, String info) {
    }

    /** Returns once the connection has ended or been refused. */
    public void connect() {
        stopped = false;
        bytesIn = 0;
        bytesOut = 0;
        lastPacketReceived = -1;
        Matcher remote = line("remote\\s+(\\S+)\\s+(\\d+)").matcher(config);
        if (!remote.find()) {
            event("ERROR", "the profile names no remote");
            return;
        }
        if (line("dev\\s+tap").matcher(config).find()) {
            event("TAP_NOT_SUPPORTED", null);
            return;
        }
        if (line("auth-user-pass\\b").matcher(config).find() && (isEmpty(username) || isEmpty(password))) {
            event("ERROR", "the profile needs a username and a password");
            return;
        }
        try (Socket connection = new Socket()) {
            socket = connection;
            InetSocketAddress address = proxyHost != null
                    ? new InetSocketAddress(proxyHost, proxyPort)
                    : new InetSocketAddress(remote.group(1), Integer.parseInt(remote.group(2)));
            connection.connect(address, 1000 * (connectTimeout > 0 ? connectTimeout : DEFAULT_TIMEOUT_SECONDS));
            if (proxyHost != null) {
                byte[] request = proxyRequest(remote.group(1) + ":" + remote.group(2));
                connection.getOutputStream().write(request);
                bytesOut += request.length;
            }
            if (!stopped) {
                event("CONNECTED", null);
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    bytesIn += n;
                    lastPacketReceived = System.currentTimeMillis();
                }
            }
        } catch (IOException | RuntimeException e) {
            if (!stopped) {
                event("ERROR", e.toString());
            }
        } finally {
            socket = null;
        }
        event("DISCONNECTED", null);
    }

    public void stop() {
        stopped = true;
        Socket connection = socket;
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException ignored) {
                // closing is all that is wanted
            }
        }
    }

    public ClientAPI_TransportStats transport_stats() {
        return new ClientAPI_TransportStats(bytesIn, bytesOut, lastPacketReceived);
    }

    private byte[] proxyRequest(String target) {
        StringBuilder request = new StringBuilder("CONNECT ").append(target).append(" HTTP/1.0\r\n");
        Matcher header = line("http-proxy-option\\s+EXT2\\s+(.*)$").matcher(config);
        while (header.find()) {
            String value = header.group(1).trim();
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            if (!value.isEmpty()) {
                request.append(value).append("\r\n");
            }
        }
        if (!isEmpty(proxyUsername)) {
            String credentials = proxyUsername + ":" + (proxyPassword == null ? "" : proxyPassword);
            request.append("Proxy-Authorization: Basic ")
                    .append(Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP))
                    .append("\r\n");
        }
        return request.append("\r\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static Pattern line(String regex) {
        return Pattern.compile("^\\s*" + regex, Pattern.MULTILINE);
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
