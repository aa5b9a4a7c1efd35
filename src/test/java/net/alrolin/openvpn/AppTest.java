/*
 * Base for Robolectric tests that drive the client activity against one service instance.
 * bindService() runs before each test, and again when a test wants a fresh service, so that the
 * client's binding receives that instance; start() then builds the activity. Robolectric only
 * queues the services the app starts, so deliver() must be called to run them. Main-thread work
 * posted from other threads runs only when a helper idles the looper. serve() threads append to
 * received, which await() polls.
 */
package net.alrolin.openvpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.misaki.benzupnet.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** OpenVPNClient started as Android starts it, with OpenVPNService bound as the system would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * A StringBuffer because serve()'s thread appends while the test thread reads; every server of
     * one test shares it.
     */
    protected final StringBuffer received = new StringBuffer();
    protected OpenVPNService service;
    protected OpenVPNClient client;

    @Before
    public void bindService() {
        service = Robolectric.buildService(OpenVPNService.class).create().get();
        // Registering the binder makes any bindService() aimed at OpenVPNService connect to this
        // instance instead of a new one.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVPNService.class), service.onBind(new Intent()));
    }

    protected void start(Intent intent) {
        client = Robolectric.buildActivity(OpenVPNClient.class, intent).setup().get();
        idle();
    }

    protected void idle() {
        // Runs the main-looper tasks due within the next second of the paused clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Hands what the app started to the service, as the system would. */
    protected void deliver() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Each queued intent goes to onStartCommand with start id 1, until the queue is empty.
            service.onStartCommand(intent, 0, 1);
        }
        idle();
    }

    protected void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 checks 50 ms apart, about five seconds, idling between them; the final assert
        // fails the test if the condition never held.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Presses Connect and gives the VPN consent. */
    protected void connect() {
        client.connectButton.performClick();
        answer(Activity.RESULT_OK, null);
        deliver();
    }

    protected void answer(int resultCode, Intent data) {
        // Answers the next queued activity the client started for a result, such as the VPN
        // consent request that Connect opens.
        shadowOf(client).receiveResult(shadowOf(client).getNextStartedActivityForResult().intent, resultCode, data);
        idle();
    }

    protected void navigate(int itemId) {
        ((BottomNavigationView) client.findViewById(R.id.bnv)).setSelectedItemId(itemId);
        idle();
    }

    /** The item of the context menu that a long press on the view opens. */
    protected MenuItem contextItem(View view, int itemId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(client);
        // The menu is filled by calling the client's handler directly with no menu info, as a long
        // press would.
        client.onCreateContextMenu(menu, view, null);
        return menu.findItem(itemId);
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static String dialogMessage() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    protected static void confirm() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A TCP server on this machine for one connection: it sends reply, then keeps what it reads. */
    protected int serve(String reply) throws IOException {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the server off
        // the network.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Closing the listening socket once accept() returns limits the server to one
            // connection.
            try (ServerSocket listening = server; Socket socket = listening.accept()) {
                socket.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
                InputStream in = socket.getInputStream();
                // Reads until the peer closes; casting each byte to char suits ASCII text only.
                for (int c; (c = in.read()) >= 0; ) {
                    received.append((char) c);
                }
            } catch (IOException ignored) {
                // the test reads what arrived
            }
        }).start();
        return server.getLocalPort();
    }

    /** Stores a proxy on this machine and selects it. */
    protected void proxy(int port, String username, String password) {
        ProxyList.Item item = new ProxyList.Item();
        item.host = "127.0.0.1";
        item.port = port;
        item.username = username;
        item.password = password;
        service.proxies.proxies.put("office", item);
        service.proxies.select("office");
    }

    /** The request that the server standing in for the proxy received, once it is whole. */
    protected String proxyRequest() throws InterruptedException {
        await(() -> received.indexOf("\r\n\r\n") > 0);
        return received.toString();
    }

    protected static String remote(int port) {
        return "client\nremote 127.0.0.1 " + port + "\n";
    }
}
