/*
 * Runs the main screen of a VPN client: it shows the profile and proxy pickers and credential
 * fields, starts or stops the bound VPN service, and reflects that service's status events in the
 * UI. Status events come in through onStatusChanged and refreshStatus and go to applyStatus, which
 * calls refreshProfileUi to rebuild the visible controls and updateStats to show traffic totals.
 * Connecting goes from the connect button or editor action through connectWithPermission to
 * startConnection, which packs the chosen profile, proxy, credentials, preferences and extra
 * config text into a service intent. An autostart profile name can arrive as an intent extra; it
 * is held in autostartProfile until both lifecycle bits in stateFlags are set and the UI rebuild
 * can select it. Context menus on the two spinners hand their target name to onContextItemSelected
 * through a menu item intent extra.
 */
package net.alrolin.openvpn;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.misaki.benzupnet.R;

import java.nio.charset.StandardCharsets;
import java.util.AbstractCollection;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.crypto.Cipher;

import common.ClientAction;
import common.DeleteProfileListener;
import common.EditDialogListener;
import common.ExitConfirmListener;
import common.ExitListener;
import common.FilePickerCallback;
import common.FinishTask;
import common.ImportTask;
import common.PasswordUtil;
import common.PrefUtil;
import common.ResultCallback;
import common.SpinnerUtil;
import model.Profile;
import model.StatusEvent;
import model.StatusListener;
import stats.TransferStats;
import util.ClientUtil;

/**
 * Listens to bottom navigation, button clicks, spinner selection and keyboard editor actions
 * itself, so each callback below first checks which view or menu item fired.
 */
public class OpenVPNClient extends OpenVPNClientBase implements NavigationBarView.OnItemSelectedListener, View.OnClickListener,
        AdapterView.OnItemSelectedListener, TextView.OnEditorActionListener {
    /**
     * Set only in the static initializer below and not read anywhere in this class.
     */
    public static final int DEFAULT_STATE;
    /**
     * Holds the main-thread executor from ContextCompat, so the import and finish tasks posted to
     * it run on the UI thread, not in the background.
     */
    public Executor backgroundExecutor;
    /**
     * Encrypts, decrypts and forgets each profile's saved password; refreshProfileUi and
     * startConnection reach into its prefs, key and cipher fields directly.
     */
    public PasswordUtil passwordUtil;
    /**
     * Wraps the app preferences; onCreate writes defaults into it before any other method reads
     * them.
     */
    public PrefUtil preferences;
    public View welcomeGroup;
    public View profileGroup;
    public View proxyGroup;
    public View usernameGroup;
    public View passwordGroup, bytesGroup;
    public Spinner profileSpinner;
    public Spinner proxySpinner;
    public EditText inputUsername;
    public EditText inputPassword;
    public TextView statusText;
    public TextView statusDetail;
    public ProgressBar progressBar;
    public Button connectButton;
    public Button disconnectButton;
    public View buttonGroup;
    public NestedScrollView mainScrollView;

    /**
     * Runs statusUpdater on the main looper; startStatusUpdates and stopStatusUpdates are the only
     * places that post to it or clear it.
     */
    public final Handler handler = new Handler();
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Kept in the same order as credentialInputs (password first, then username), so index j of
     * one array matches index j of the other in onEditorAction.
     */
    public View[] credentialGroups;
    public TextView[] credentialInputs;

    /**
     * Activity result launchers must be registered before the activity reaches STARTED, which is
     * why all three are created as field initializers rather than inside a method.
     */
    public final ActivityResultLauncher<Intent> filePickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new FilePickerCallback(this));
    public final ActivityResultLauncher<String> importLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ResultCallback(this, 1));
    /**
     * Profile name taken from the autostart intent extra; refreshProfileUi consumes it and clears
     * it the next time it rebuilds while the service is not running.
     */
    public String autostartProfile;
    public double durationSeconds;
    public boolean connected = false;
    public boolean pendingDisconnect = false;
    /**
     * Bit 1 is set by refreshStatus and bit 2 by onStart; handleAutostart does nothing until both
     * are set (value 3).
     */
    public int stateFlags = 0;
    /**
     * Set to 4 while a warning dialog is showing; applyStatus then stores autostartState here
     * instead of finishing the activity right away.
     */
    public int pendingAction = 1;
    /**
     * Autostart stage: 1 means none, refreshProfileUi sets 2 when it starts an autostart connect,
     * and onStart moves 2 to 3; any manual click resets it to 1.
     */
    public int autostartState = 1;
    /**
     * Posted by startStatusUpdates with a one second delay; the ClientAction constructed with code
     * 1 is the periodic status task.
     */
    public final ClientAction statusUpdater = new ClientAction(this, 1);
    /**
     * Receives the result of the system VPN consent dialog that connectWithPermission launches.
     */
    public final ActivityResultLauncher<Intent> vpnPermissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ResultCallback(this, 2));

    static {
        DEFAULT_STATE = 0;
    }

    /**
     * Consumes the autostart extra once and returns true only when the service is not running and
     * the named profile exists. For example, if profile "home" exists and nothing is connected, it
     * stores "home" in autostartProfile and returns true so the caller rebuilds the UI with
     * 0x10000. If the service is running a different profile, it stores the name and calls
     * stopVpn(false), so the later rebuild after disconnect picks it up; if the service is already
     * running that same profile, nothing changes.
     */
    public final boolean handleAutostart(boolean isServiceRunning) {
        // Both the status refresh and onStart must have run, so the profile list and the lifecycle
        // are ready before the extra is read.
        if ((this.stateFlags & 3) != 3) {
            return false;
        }

        Intent intent = getIntent();
        String autostartName = intent.getStringExtra("net.alrolin.openvpn.AUTOSTART_PROFILE_NAME");
        if (autostartName != null) {
            autostartProfile = null;
            // Removing the extra keeps a later onStart or refreshStatus from acting on the same
            // autostart request twice.
            intent.removeExtra("net.alrolin.openvpn.AUTOSTART_PROFILE_NAME");

            if (!isServiceRunning) {
                OpenVPNService.ProfileList profiles = getProfiles();
                if (profiles != null && profiles.findByName(autostartName) != null) {
                    autostartProfile = autostartName;
                    return true;
                }
                // Reached only when there is no profile list or no profile of that name; the user
                // sees the missing name in a dialog.
                showDialog(getString(R.string.profile_not_found), autostartName, null);
            } else if (!findCurrentProfile().name.equals(autostartName)) {
                autostartProfile = autostartName;
                stopVpn(false);
            }
        }
        return false;
    }

    /**
     * Must run after setContentView, because every lookup here resolves views from the inflated
     * layout and the listeners are attached to them.
     */
    private void initViews() {
        welcomeGroup = findViewById(R.id.layout_welcome);
        mainScrollView = findViewById(R.id.main_scroll_view);
        profileGroup = findViewById(R.id.profile_group);
        proxyGroup = findViewById(R.id.proxy_group);
        usernameGroup = findViewById(R.id.username_group);
        passwordGroup = findViewById(R.id.password_group);
        bytesGroup = findViewById(R.id.bytes_group);
        buttonGroup = findViewById(R.id.button_group);
        profileSpinner = findViewById(R.id.profile);
        proxySpinner = findViewById(R.id.proxy);
        inputUsername = findViewById(R.id.username);
        inputPassword = findViewById(R.id.password);
        statusText = findViewById(R.id.status);
        statusDetail = findViewById(R.id.status_detail);
        progressBar = findViewById(R.id.progress);
        connectButton = findViewById(R.id.connect);
        disconnectButton = findViewById(R.id.disconnect);

        BottomNavigationView bnv = findViewById(R.id.bnv);
        bnv.setOnItemSelectedListener(this);

        connectButton.setOnClickListener(this);
        disconnectButton.setOnClickListener(this);

        profileSpinner.setOnItemSelectedListener(this);
        proxySpinner.setOnItemSelectedListener(this);
        registerForContextMenu(profileSpinner);
        registerForContextMenu(proxySpinner);

        inputUsername.setOnEditorActionListener(this);
        inputPassword.setOnEditorActionListener(this);

        // Password comes before username, so onEditorAction treats the password field as the
        // submit field whenever it is visible.
        credentialGroups = new View[]{passwordGroup, usernameGroup};
        credentialInputs = new EditText[]{inputPassword, inputUsername};
    }

    private void setupToolbar(Toolbar mainToolbar) {
        setSupportActionBar(mainToolbar);
    }

    /**
     * Rebuilds all profile, proxy, credential and button views, but only when flags carries
     * 0x10000 or the running state changed since the last call; otherwise it just records
     * isServiceRunning in connected. Flag 0x20000 stops the chosen profile from being saved to
     * preferences, and 0x40000 keeps the spinner's current choice. It may start an autostart
     * connect at the end, but only when the autostart profile was found and no credential field
     * still needs input.
     */
    public final void refreshProfileUi(boolean isServiceRunning, int flags, String currentProfileName) {
        boolean shouldStartVpn = false;

        // Fields are cleared on every rebuild so typed credentials never carry over to another
        // profile; saved values are filled back in further down.
        if ((flags & 0x10000) != 0 || isServiceRunning != this.connected) {
            inputUsername.setText("");
            inputPassword.setText("");

            // An autostart name wins over the caller's currentProfileName, and is cleared here so
            // it is used for only one rebuild.
            if (!isServiceRunning && autostartProfile != null) {
                currentProfileName = autostartProfile;
                autostartProfile = null;
                shouldStartVpn = true;
            }

            OpenVPNService.ProfileList profiles = getProfiles();
            Profile selectedProfile = null;
            int selectedProfileSource = 0;

            // With no profiles, the welcome view replaces the main content and selectedProfile
            // stays null, so the lower branch hides all remaining groups.
            if (profiles == null || profiles.size() <= 0) {
                preferences.setBoolean("payload", false);
                showViews(welcomeGroup);
                hideViews(mainScrollView);
                hideViews(profileGroup);
            } else {
                // The spinner is refilled from the profile list on every rebuild, so renames and
                // deletions show up without extra bookkeeping.
                String[] profileNames = new String[profiles.size()];
                for (int k2 = 0; k2 < profiles.size(); k2++) {
                    profileNames[k2] = ((Profile) profiles.get(k2)).name;
                }
                SpinnerUtil.setItems(this, profileSpinner, profileNames);

                // Choice order: the running profile (2), the named profile (3), the spinner choice
                // when 0x40000 is set (5) or else the saved "profile" preference (4), and finally
                // the first profile (6). For example, onItemSelected passes 327680, which is
                // 0x10000 plus 0x40000, so a user pick in the spinner resolves through source 5.
                if (isServiceRunning) {
                    selectedProfile = findCurrentProfile();
                    selectedProfileSource = 2;
                }

                if (selectedProfile == null && currentProfileName != null) {
                    selectedProfile = profiles.findByName(currentProfileName);
                    if (selectedProfile == null) {
                        // A requested name that does not exist cancels any autostart, and the
                        // fallbacks below choose a profile instead.
                        shouldStartVpn = false;
                    }
                    selectedProfileSource = 3;
                }

                if (selectedProfile == null) {
                    // 0x40000: keep the profile currently shown in the spinner
                    if ((flags & 0x40000) != 0) {
                        selectedProfile = profiles.findByName(SpinnerUtil.getSelected(profileSpinner));
                        selectedProfileSource = 5;
                    } else {
                        selectedProfile = profiles.findByName(preferences.getString("profile", null));
                        selectedProfileSource = 4;
                    }
                }

                if (selectedProfile == null) {
                    selectedProfileSource = 6;
                    selectedProfile = profiles.get(0);
                }

                // A profile that came from the saved preference is not written back; any other
                // choice is saved unless the caller passed 0x20000, which applyStatus sets for
                // events sent by another listener.
                if (selectedProfileSource != 4 && (flags & 0x20000) == 0) {
                    preferences.setString("profile", selectedProfile.name);
                    startStatusUpdates(true);
                }

                // When the choice came from the spinner, it already shows that profile, so
                // selecting it again is skipped.
                if (selectedProfileSource != 5) {
                    SpinnerUtil.select(profileSpinner, selectedProfile.name);
                }

                preferences.setBoolean("payload", true);
                hideViews(welcomeGroup);
                showViews(mainScrollView);
                showViews(profileGroup);
                // The profile cannot be changed while the service is running; it must be
                // disconnected first.
                profileSpinner.setEnabled(!isServiceRunning);
            }

            if (selectedProfile != null) {
                // A forced rebuild drops any pendingResponse held on the profile.
                if ((flags & 0x10000) != 0) {
                    selectedProfile.pendingResponse = null;
                }

                ProxyList proxyStore = getProxyStore();
                // The proxy picker is shown only when disconnected and at least one proxy is
                // stored.
                if (!isServiceRunning && proxyStore.proxies.size() > 0) {
                    int proxyCount = proxyStore.proxies.size();
                    // The array has one extra slot, which toArray leaves after the copied keys; it
                    // is then filled with the none entry. With two proxies the array has length 3
                    // and index 2 holds noneName.
                    String[] proxyNames = proxyStore.proxies.keySet().toArray(new String[proxyCount + 1]);
                    proxyNames[proxyCount] = proxyStore.noneName;

                    SpinnerUtil.setItems(this, proxySpinner, proxyNames);

                    String selectedProxyName = proxyStore.getSelectedName(true);
                    if (selectedProxyName != null) {
                        SpinnerUtil.select(proxySpinner, selectedProxyName);
                    }
                    showViews(proxyGroup);
                } else {
                    hideViews(proxyGroup);
                }

                EditText focusedEditText = null;
                if (!isServiceRunning) {
                    String selectedUsername = selectedProfile.username;
                    // A profile with a fixed username shows it locked and not focusable; otherwise
                    // the field is editable and filled from "username.<profile>" if one was saved.
                    boolean useUsernames = (selectedUsername != null && selectedUsername.length() > 0);

                    boolean disableUserPass = selectedProfile.autologin;
                    boolean disableUserPassBasicPass = selectedProfile.isResponseRequired();

                    // The username row is hidden when a response is required, or when the profile
                    // is autologin and has no fixed username.
                    if ((!disableUserPass || useUsernames) && !disableUserPassBasicPass) {
                        if (useUsernames) {
                            inputUsername.setText(selectedProfile.username);
                            inputUsername.setEnabled(false);
                            inputUsername.setFocusable(false);
                            inputUsername.setFocusableInTouchMode(false);
                        } else {
                            inputUsername.setEnabled(true);
                            inputUsername.setFocusable(true);
                            inputUsername.setFocusableInTouchMode(true);

                            String savedUsername = preferences.getString("username." + selectedProfile.name, null);
                            if (savedUsername != null) {
                                inputUsername.setText(savedUsername);
                            } else {
                                focusedEditText = inputUsername;
                            }
                        }
                        showViews(usernameGroup);
                    } else {
                        hideViews(usernameGroup);
                    }

                    // The password row is shown only for profiles that are neither autologin nor
                    // waiting for a response.
                    if (!disableUserPass && !disableUserPassBasicPass) {
                        showViews(passwordGroup);

                        PasswordUtil pHolder = passwordUtil;
                        String selectedProfileName = selectedProfile.name;
                        String result = null;
                        try {
                            // The stored value is looked up under the key built from "auth" and
                            // the profile name and then decrypted; a ClassCastException from a
                            // wrongly typed stored value resets the password store, and the field
                            // is left empty.
                            result = pHolder.decrypt(pHolder.prefs.getString(pHolder.makeKey("auth", selectedProfileName), null));
                        } catch (ClassCastException e) {
                            pHolder.reset(true);
                        }

                        if (result != null) {
                            inputPassword.setText(result);
                        } else if (focusedEditText == null) {
                            focusedEditText = inputPassword;
                        }
                    } else {
                        hideViews(passwordGroup);
                    }
                } else {
                    hideViews(usernameGroup, passwordGroup);
                }

                showViews(buttonGroup);
                if (isServiceRunning) {
                    showViews(bytesGroup, disconnectButton);
                    hideViews(connectButton);
                } else {
                    showViews(connectButton);
                    hideViews(bytesGroup, disconnectButton);
                }

                // An empty required field means the user must type first, so a pending autostart
                // connect is cancelled.
                if (focusedEditText != null) {
                    shouldStartVpn = false;
                }

                // With auto_keyboard on, the soft keyboard opens for the empty field; when nothing
                // is empty it is hidden from both credential fields.
                boolean showKeyboard = preferences.getBoolean("auto_keyboard", false);

                if (focusedEditText != null) {
                    focusedEditText.requestFocus();
                    if (showKeyboard) {
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService("input_method");
                        if (inputMethodManager != null) {
                            inputMethodManager.showSoftInput(focusedEditText, 1);
                        }
                    }
                } else {
                    mainScrollView.requestFocus();
                    if (showKeyboard) {
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService("input_method");
                        if (inputMethodManager != null) {
                            for (TextView credentialInput : credentialInputs) {
                                inputMethodManager.hideSoftInputFromWindow(credentialInput.getWindowToken(), 0);
                            }
                        }
                    }
                }
            } else {
                hideViews(proxyGroup, usernameGroup, passwordGroup, bytesGroup, buttonGroup);
            }

            // Periodic status polling runs only while the service is running.
            if (isServiceRunning) {
                startStatusUpdates();
            } else {
                stopStatusUpdates();
            }
        }

        this.connected = isServiceRunning;

        // autostartState 2 marks this connect as an autostart, so applyStatus can finish the
        // activity once it is connected.
        if (shouldStartVpn) {
            autostartState = 2;
            connectWithPermission();
        }
    }

    /**
     * Writes each default preference only if the key is missing, so values changed in settings
     * survive restarts. Then it inflates the layout, lifts the StrictMode thread checks for this
     * thread, wires the views, binds the VPN service and installs the toolbar, in that order.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backgroundExecutor = ContextCompat.getMainExecutor(this);
        passwordUtil = new PasswordUtil(this);
        preferences = new PrefUtil(this);

        if (!preferences.contains("vpn_proto")) {
            preferences.setString("vpn_proto", "adaptive");
        }

        if (!preferences.contains("ipv6")) {
            preferences.setString("ipv6", "default");
        }

        if (!preferences.contains("conn_timeout")) {
            preferences.setString("conn_timeout", "0");
        }

        if (!preferences.contains("compression_mode")) {
            preferences.setString("compression_mode", "yes");
        }

        if (!preferences.contains("tls_version_min_override")) {
            preferences.setString("tls_version_min_override", "default");
        }

        if (!preferences.contains("auto_keyboard")) {
            preferences.setBoolean("auto_keyboard", true);
        }

        if (!preferences.contains("google_dns_fallback")) {
            preferences.setBoolean("google_dns_fallback", true);
        }

        if (!preferences.contains("autostart_finish_on_connect")) {
            preferences.setBoolean("autostart_finish_on_connect", true);
        }

        setContentView(R.layout.layout_main);

        // permitAll turns off every StrictMode thread check for this thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        initViews();
        bindVpnService();
        setupToolbar(findViewById(R.id.toolbar));
    }

    /**
     * Offers menus only when isServiceBound() is false. Each item carries the profile or proxy
     * name as an intent extra, which onContextItemSelected reads back through getMenuKey. The
     * change item is enabled only when the spinner has more than one entry, and every shown menu
     * ends with a cancel item.
     */
    @Override
    public final void onCreateContextMenu(
            ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        int viewId = v.getId();
        boolean shouldAddCancel = false;

        if (!isServiceBound() && viewId == R.id.profile) {
            String selectedProfileName = getSelectedProfile();
            OpenVPNService.ProfileList profiles = getProfiles();
            Profile selectedProfile = null;
            if (selectedProfileName != null) {
                selectedProfile = profiles.findByName(selectedProfileName);
            }

            if (selectedProfile != null) {
                String name = selectedProfile.name;
                menu.setHeaderTitle(name);

                ArrayAdapter adapter = (ArrayAdapter) profileSpinner.getAdapter();
                addMenuItem(menu, R.string.profile_context_menu_change_profile, (adapter == null ? 0 : adapter.getCount()) > 1, null);
                addMenuItem(menu, R.string.profile_context_menu_delete, true, name);
                addMenuItem(menu, R.string.profile_context_menu_rename, true, name);
                addMenuItem(menu, R.string.profile_context_forget_creds, true, name);
            } else {
                menu.setHeaderTitle(R.string.profile_context_none_selected);
            }
            shouldAddCancel = true;
        } else if (!isServiceBound() && viewId == R.id.proxy) {
            ProxyList proxyStore = getProxyStore();
            if (proxyStore != null) {
                String proxyName = proxyStore.getSelectedName(true);
                // The none entry cannot be edited or deleted, and forget credentials is enabled
                // only when the selected proxy has a non-empty password.
                boolean isNoneProxy = proxyStore.isNone(proxyName);

                menu.setHeaderTitle(proxyName);

                ArrayAdapter adapter = (ArrayAdapter) proxySpinner.getAdapter();
                addMenuItem(menu, R.string.proxy_context_change_proxy,
                        (adapter == null ? 0 : adapter.getCount()) > 1, null);

                addMenuItem(menu, R.string.proxy_context_edit, !isNoneProxy, proxyName);
                addMenuItem(menu, R.string.proxy_context_delete, !isNoneProxy, proxyName);

                ProxyList.Item httpProxy = proxyStore.findProxy(proxyName);
                addMenuItem(menu, R.string.proxy_context_forget_creds,
                        httpProxy != null && httpProxy.password.length() > 0, proxyName);
            } else {
                menu.setHeaderTitle(R.string.proxy_context_none_selected);
            }
            shouldAddCancel = true;
        }

        if (shouldAddCancel) {
            addMenuItem(menu,
                    viewId == R.id.profile
                            ? R.string.profile_context_cancel
                            : R.string.proxy_context_cancel,
                    true, null);
        }
    }

    /**
     * Status polling is stopped and the service is unbound before the base teardown; a pending
     * disconnect is carried out with stopVpn(true).
     */
    @Override
    public final void onDestroy() {
        stopStatusUpdates();
        unbindVpnService();
        if (pendingDisconnect) {
            stopVpn(true);
        }

        super.onDestroy();
    }

    /**
     * Only the first visible credential field, password if shown and otherwise username, acts as
     * submit; other fields return false so normal handling goes on. The event is consumed, but it
     * connects only on an enter key while the connect button is visible.
     */
    @Override
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        TextView editText = null;

        // The first visible credential field is the one that triggers connecting
        for (int j = 0; j < credentialGroups.length; j++) {
            if (credentialGroups[j].getVisibility() == 0) {
                editText = credentialInputs[j];
                break;
            }
        }

        if (textView != editText) {
            return false;
        }

        if (isEnterKey(i, keyEvent) && connectButton.getVisibility() == 0) {
            onClick(connectButton);
        }
        return true;
    }

    /**
     * A profile pick triggers a forced rebuild that keeps the spinner choice (0x10000 plus
     * 0x40000). A proxy pick is stored and saved right away, so startConnection later reads it
     * from the proxy store.
     */
    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
        int viewId = parent.getId();
        String selectedValue = null;

        if (viewId == R.id.profile) {
            refreshProfileUi(isServiceBound(), 327680, null);
        } else if (viewId == R.id.proxy) {
            ProxyList proxyStore = getProxyStore();
            if (proxyStore != null) {
                ArrayAdapter adapter = (ArrayAdapter) proxySpinner.getAdapter();
                if (adapter != null) {
                    selectedValue = (String) adapter.getItem(index);
                }
                proxyStore.select(selectedValue);
                proxyStore.save();
                startStatusUpdates(true);
            }
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * The resource id serves as both the item id and the title, which is why onContextItemSelected
     * compares item ids with string resource ids.
     */
    public final void addMenuItem(ContextMenu menu, int order, boolean enabled, String key) {
        MenuItem item = menu.add(0, order, 0, order).setEnabled(enabled);
        if (key != null) {
            Intent intent = new Intent().putExtra("net.alrolin.openvpn.MENU_KEY", key);
            item.setIntent(intent);
        }
    }

    /**
     * Removing first keeps at most one statusUpdater post queued, however often this is called.
     */
    public final void startStatusUpdates() {
        stopStatusUpdates();
        handler.postDelayed(statusUpdater, 1000L);
    }

    public final void stopStatusUpdates() {
        handler.removeCallbacks(statusUpdater);
    }

    /**
     * Sets lifecycle bit 1 and then redraws from the service's last status. An unexpired last
     * event is reapplied; otherwise a synthetic DISCONNECTED event is applied when profiles exist,
     * or the welcome state is shown when there are none. An unexpired alert event is applied last
     * so its text stays on screen.
     */
    @Override
    public final void refreshStatus() {
        stateFlags |= 1;
        handleAutostart(isServiceBound());

        final boolean isServiceRunning = isServiceBound();
        // Always true here, so each refresh forces a full rebuild through applyStatus.
        boolean resueDefaultState = true;
        boolean hasObservedStatus = false;
        if (vpnService != null) {
            StatusEvent observedStatus = vpnService.lastStatusEvent;

            if (observedStatus != null && !observedStatus.isExpired()) {
                hasObservedStatus = true;
            }
        }

        if (hasObservedStatus) {
            applyStatus(vpnService.lastStatusEvent, resueDefaultState, isServiceRunning, true);
        } else {
            AbstractCollection profiles = getProfiles();
            int profileCount = (profiles != null) ? profiles.size() : 0;

            if (profileCount <= 0) {
                hideViews(statusText);
                refreshProfileUi(isServiceRunning, 65536, null);
                updateProgress(0);
            } else {
                StatusEvent freshStatus = new StatusEvent();
                freshStatus.flags = 2;
                freshStatus.resId = R.string.disconnected;
                freshStatus.name = "DISCONNECTED";
                freshStatus.info = "";
                applyStatus(freshStatus, resueDefaultState, isServiceRunning, true);
            }
        }

        StatusEvent alertStatus = null;
        OpenVPNService service = this.vpnService;
        if (service != null) {
            StatusEvent lastAlert = service.lastAlertEvent;
            if (lastAlert != null && !lastAlert.isExpired()) {
                alertStatus = service.lastAlertEvent;
            }
        }
        if (alertStatus != null) {
            applyStatus(alertStatus, true, isServiceRunning, true);
        }
    }

    /**
     * Turns one status event into UI changes: a profile rebuild, dialogs, status text, progress,
     * traffic stats and, for autostart, finishing the activity. The quiet flag suppresses only the
     * tap and tun error dialogs; the warning dialog shows in all cases.
     */
    public final void applyStatus(StatusEvent status, boolean refreshDetail, boolean isServiceRunning, boolean quiet) {
        int statusFlags = status.flags;
        StatusListener serviceConsumer = status.sender;
        boolean isConsumedByOther = false;
        // An event whose sender is another listener, or that carries 0x10, gets 0x20000 so the
        // rebuild does not overwrite the saved profile choice.
        if (serviceConsumer != null) {
            if ((statusFlags & 0x10) != 0) {
                isConsumedByOther = true;
            } else {
                isConsumedByOther = (serviceConsumer != this);
            }
        }

        if (isConsumedByOther) {
            statusFlags |= 0x20000;
        }

        // A full rebuild happens when asked, when the event has flag 8, or when it names a
        // profile; otherwise only core thread active or inactive events update the running state.
        if (refreshDetail || (statusFlags & 8) != 0 || status.profileOverride != null) {
            refreshProfileUi(isServiceRunning, statusFlags | 0x10000, status.profileOverride);
        } else {
            int statusCode = status.resId;

            if (statusCode == R.string.core_thread_active) {
                refreshProfileUi(true, statusFlags, null);
            } else if (statusCode == R.string.core_thread_inactive) {
                refreshProfileUi(false, statusFlags, null);
            }
        }

        int statusMessageCode = status.resId;
        if (statusMessageCode == R.string.tap_not_supported) {
            if (!quiet) {
                showDialog(getString(R.string.tap_unsupported_title),
                        getString(R.string.tap_unsupported_error), null);
            }
        } else if (statusMessageCode == R.string.tun_iface_create) {
            if (!quiet) {
                showDialog(getString(R.string.tun_ko_title),
                        getString(R.string.tun_ko_error), null);
            }
        } else if (statusMessageCode == R.string.warn_msg) {
            // pendingAction 4 marks the open warning dialog, so a connect that follows defers
            // finishing until the dialog's action has run.
            pendingAction = 4;
            showDialog(getString(R.string.warning_title), status.info,
                    new ClientAction(this, 0));
        }

        // Events with priority 0 leave the status text unchanged.
        if (status.priority >= 1) {
            int stringResId = status.resId;
            showViews(statusText);
            statusText.setText(stringResId);
        }

        int progressPercent = status.progress;
        updateProgress(progressPercent);
        updateStats();
        // After an autostart connect, the activity is finished through FinishTask if
        // autostart_finish_on_connect is on, or only its stage is stored while a warning is open;
        // if the preference is off, the autostart stage resets to 1.
        if (status.resId == R.string.connected && autostartState != 1) {
            PrefUtil stringPreference = preferences;
            boolean connectSuccess = stringPreference.getBoolean("autostart_finish_on_connect", false);

            if (connectSuccess) {
                if (pendingAction == 4) {
                    pendingAction = autostartState;
                } else {
                    backgroundExecutor.execute(new FinishTask(this, 1));
                }
            } else {
                autostartState = 1;
            }
        }
    }

    /**
     * Hands the path to an ImportTask on the main-thread executor.
     */
    public final void importFile(final String str) {
        backgroundExecutor.execute(new ImportTask(this, str, 0));
    }

    /**
     * Opens the system document picker for any file type; the result goes to FilePickerCallback.
     */
    public final void pickFile() {
        Intent intent = new Intent("android.intent.action.GET_CONTENT").addCategory("android.intent.category.OPENABLE").putExtra("android.provider.extra.INITIAL_URI", "/storage/emulated/0").putExtra("android.content.extra.SHOW_ADVANCED", true).setType("*/*");
        this.filePickerLauncher.launch(intent);
    }

    /**
     * VpnService.prepare returns null once the user has already granted VPN permission, and then
     * the connection starts at once. Otherwise the consent dialog is launched and its result goes
     * to vpnPermissionLauncher's callback; a device without that activity gets an explanatory
     * dialog instead.
     */
    public final void connectWithPermission() {
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            try {
                vpnPermissionLauncher.launch(intent);
                return;
            } catch (ActivityNotFoundException e) {
                showDialog(getString(R.string.vpn_permission_dialog_missing_title), getString(R.string.vpn_permission_dialog_missing_text), null);
                return;
            }
        }
        startConnection();
    }

    /**
     * Reads only the controls that are visible, saves a typed username and the encrypted password
     * for the profile, clears both fields, and sends a CONNECT intent to the service. Hidden
     * groups send null username, password or proxy name. The password is sent to the service as
     * typed, while only its encrypted form is written to preferences.
     */
    public final void startConnection() {
        String selectedProfileName = getSelectedProfile();
        OpenVPNService.ProfileList profiles = getProfiles();
        Profile newProfile = null;
        if (selectedProfileName != null) {
            newProfile = profiles.findByName(selectedProfileName);
        }
        // Profiles marked noClientCert send DISABLE_CLIENT_CERT as the EPKI alias; all others send
        // null.
        String disableClientCert = (newProfile != null && newProfile.noClientCert) ? "DISABLE_CLIENT_CERT" : null;

        ProxyList proxyStore;
        String proxyName;
        if (proxyGroup.getVisibility() == 0 && (proxyStore = getProxyStore()) != null) {
            proxyName = proxyStore.getSelectedName(false);
        } else {
            proxyName = null;
        }
        String username;
        if (usernameGroup.getVisibility() == 0) {
            username = inputUsername.getText().toString();
            // An empty username is not saved, so a blank field does not overwrite an earlier saved
            // one.
            if (username.length() > 0) {
                preferences.setString("username." + selectedProfileName, username);
            }
        } else {
            username = null;
        }
        String password;
        if (passwordGroup.getVisibility() == 0) {
            password = inputPassword.getText().toString();
            PasswordUtil pHolder = passwordUtil;
            SharedPreferences.Editor editor = pHolder.prefs.edit();
            String passwordKey = pHolder.makeKey("auth", selectedProfileName);
            // loadKey must run before the null checks, because it fills the secretKey and keyStore
            // that the encryption needs.
            pHolder.loadKey();
            String encryptedPassword;
            if (password != null && pHolder.secretKey != null && pHolder.keyStore != null) {
                try {
                    Cipher cipher = Cipher.getInstance(pHolder.transformation);
                    cipher.init(Cipher.ENCRYPT_MODE, pHolder.secretKey, pHolder.paramSpec);
                    // Encrypts the UTF-8 bytes with the helper's transformation and parameters,
                    // then Base64 encodes with NO_WRAP so the stored string has no line breaks.
                    encryptedPassword = Base64.encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
                } catch (Exception e) {
                    Log.e("PasswordUtil", "en", e);
                    pHolder.reset(true);
                    encryptedPassword = null;
                }
            } else {
                encryptedPassword = null;
            }
            // The stored password is replaced only when encryption succeeded; on failure the store
            // is reset and nothing is written.
            if (encryptedPassword != null) {
                editor.putString(passwordKey, encryptedPassword);
                editor.apply();
            }
        } else {
            password = null;
        }

        // Credentials are cleared from the screen once they have been copied into locals.
        inputUsername.setText("");
        inputPassword.setText("");
        String proto = this.preferences.getString("vpn_proto", null);
        String ipv6 = this.preferences.getString("ipv6", null);
        String connTimeout = this.preferences.getString("conn_timeout", null);
        String compressionMode = this.preferences.getString("compression_mode", null);
        statusDetail.setText("");
        PrefUtil prefs = this.preferences;
        String quote = new String(new byte[]{34});

        // Every header line below embeds this value; when the key is missing, string concatenation
        // inserts the text "null".
        String urlHost = prefs.getString("URL_HOST_KEY", null);
        String emptyHostLine = concat(quote, quote, "\n");

        String upgradeInsecure2 = prefs.getBoolean("USE_FONT", false) ? "http-proxy-option EXT2 Upgrade-Insecure-Requests: 2\n" : "";
        String upgradeInsecure1 = prefs.getBoolean("USE_BACK", false) ? "http-proxy-option EXT2 Upgrade-Insecure-Requests: 1\n" : "";
        String pull = prefs.getBoolean("PULL_KEY", false) ? "pull\n" : "";
        String redirectGateway = prefs.getBoolean("REDIRECT_KEY", false) ? "redirect-gateway def1\n" : "";

        String onlinehost = prefs.getBoolean("ONLINE_HOST_KEY", false) ? concat("http-proxy-option EXT2 X-Online-Host: ", urlHost, "\n") : "";
        String forwardHost = prefs.getBoolean("FORWARD_HOST_KEY", false) ? concat("http-proxy-option EXT2 X-Forward-Host: ", urlHost, "\n") : "";
        String forwardedFor = prefs.getBoolean("FORWARDED_FOR_KEY", false) ? concat("http-proxy-option EXT2 X-Forwarded-For: ", urlHost, "\n") : "";
        String connectionKeepAlive = prefs.getBoolean("KEEP_ALIVE_KEY", false) ? "http-proxy-option EXT2 Connection Keep-Alive\n" : "";

        // USE_HOST defaults to true, so a Host line is included unless it is turned off; the
        // fallback is two quote strings and a newline.
        String useHost = prefs.getBoolean("USE_HOST", true) ? concat("Host: ", urlHost, "\n") : emptyHostLine;

        String useGet = prefs.getBoolean("USE_GET", false) ? "http-proxy-option EXT2 " + quote + "GET http://" + urlHost + " HTTP/1.0" + quote + "\n" : "";
        String usePost = prefs.getBoolean("USE_POST", false) ? "http-proxy-option EXT2 " + quote + "POST http://" + urlHost + " HTTP/1.0" + quote + "\n" : "";
        String usePut = prefs.getBoolean("USE_PUT", false) ? "http-proxy-option EXT2 " + quote + "PUT @" + urlHost + " HTTP/1.0" + quote + "\n" : "";
        String useHead = prefs.getBoolean("USE_HEAD", false) ? "http-proxy-option EXT2 " + quote + "HEAD @" + urlHost + " HTTP/1.0" + quote + "\n" : "";
        String useTrace = prefs.getBoolean("USE_TRACE", false) ? "http-proxy-option EXT2 " + quote + "TRACE @" + urlHost + " HTTP/1.0" + quote + "\n" : "";

        String useOptions = prefs.getBoolean("USE_OPTIONS", false) ? "http-proxy-option EXT2 " + quote + "OPTIONS @" + urlHost + " HTTP/1.0" + quote + "\n" : "";
        String usePatch;
        String usePropatch;
        String useDelete;
        if (prefs.getBoolean("USE_PATCH", false)) {
            usePatch = "http-proxy-option EXT2 " + quote + "PATCH @" + urlHost + " HTTP/1.0" + quote + "\n";
        } else {
            usePatch = "";
        }
        if (prefs.getBoolean("USE_PROPATCH", false)) {
            usePropatch = "http-proxy-option EXT2 " + quote + "PROPATCH @" + urlHost + " HTTP/1.0" + quote + "\n";
        } else {
            usePropatch = "";
        }
        if (prefs.getBoolean("USE_DELETE", false)) {
            useDelete = "http-proxy-option EXT2 " + quote + "DELETE @" + urlHost + " HTTP/1.0" + quote + "\n";
        } else {
            useDelete = "";
        }

        // Extra config lines passed to the service as CONTENT
        String useKeyStart = prefs.getBoolean("USEKEY_START", false)
                ? "http-proxy-option EXT2 "
                + useHost + useGet + usePost + usePut + useHead + useTrace + useOptions
                + usePatch + usePropatch + useDelete
                + onlinehost + forwardHost + forwardedFor + connectionKeepAlive
                + upgradeInsecure2 + upgradeInsecure1 + pull + redirectGateway + "\n"
                : "";
        // The content is non-empty only when USEKEY_START is on. It then starts with an option
        // prefix immediately followed by the Host line, and each disabled piece adds an empty
        // string.
        Intent intent = new Intent(this, OpenVPNService.class)
                .setAction("net.alrolin.openvpn.CONNECT")
                .putExtra("net.alrolin.openvpn.PROFILE", selectedProfileName);
        String guiVersion = "com.misaki.benzupnet 1.0.0-10";

        intent.putExtra("net.alrolin.openvpn.GUI_VERSION", guiVersion)
                .putExtra("net.alrolin.openvpn.PROXY_NAME", proxyName)
                .putExtra("net.alrolin.openvpn.PROXY_USERNAME", (String) null)

                .putExtra("net.alrolin.openvpn.CONTENT", useKeyStart)

                .putExtra("net.alrolin.openvpn.PROXY_PASSWORD", (String) null)
                .putExtra("net.alrolin.openvpn.PROXY_ALLOW_CREDS_DIALOG", true)
                .putExtra("net.alrolin.openvpn.SERVER", (String) null)
                .putExtra("net.alrolin.openvpn.PROTO", proto)
                .putExtra("net.alrolin.openvpn.IPv6", ipv6)
                .putExtra("net.alrolin.openvpn.CONN_TIMEOUT", connTimeout)
                .putExtra("net.alrolin.openvpn.USERNAME", username)
                .putExtra("net.alrolin.openvpn.PASSWORD", password)
                .putExtra("net.alrolin.openvpn.CACHE_PASSWORD", false)
                .putExtra("net.alrolin.openvpn.PK_PASSWORD", (String) null)
                .putExtra("net.alrolin.openvpn.RESPONSE", (String) null)
                .putExtra("net.alrolin.openvpn.EPKI_ALIAS", disableClientCert)
                .putExtra("net.alrolin.openvpn.COMPRESSION_MODE", compressionMode);
        // Removing and then adding first makes this activity the service's first listener without
        // adding it twice.
        OpenVPNService openVPNService = this.vpnService;
        if (openVPNService != null) {
            openVPNService.listeners.remove(this);
            openVPNService.listeners.addFirst(this);
        }
        ClientUtil.startService(this, intent);
    }

    /**
     * Plain concatenation, so a null value appears as "null" in the result.
     */
    private String concat(String prefix, String value, String suffix) {
        return prefix + value + suffix;
    }

    /**
     * Returns null when there are no profiles; otherwise the spinner's current name, which
     * refreshProfileUi keeps in step with the list.
     */
    public final String getSelectedProfile() {
        AbstractCollection profiles = getProfiles();
        if (profiles == null || (profiles.size() <= 0)) {
            return null;
        }
        return SpinnerUtil.getSelected(profileSpinner);
    }

    public final void hideViews(View... viewArr) {
        for (View view : viewArr) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Sets lifecycle bit 2 and moves an autostart from stage 2 to 3. Polling resumes if
     * isServiceBound() is true, and a pending autostart extra triggers a forced rebuild that
     * selects and may connect the named profile.
     */
    @Override
    public final void onStart() {
        super.onStart();
        this.stateFlags |= 2;
        if (this.autostartState == 2) {
            this.autostartState = 3;
        }
        boolean isServiceRunning = isServiceBound();
        if (isServiceRunning) {
            startStatusUpdates();
        }
        boolean needsUiRefresh = handleAutostart(isServiceRunning);

        if (needsUiRefresh) {
            refreshProfileUi(isServiceRunning, 65536, null);
        }
    }

    /**
     * Polling stops while the activity is not visible; onStart restarts it.
     */
    @Override
    public final void onStop() {
        stopStatusUpdates();
        super.onStop();
    }

    public final void showViews(View... viewArr) {
        for (View view : viewArr) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds an intent that reopens this activity with its current intent and replaces any earlier
     * one. From API 31 a mutability flag is mandatory, so FLAG_IMMUTABLE is added there.
     */
    @Override
    public final PendingIntent createPendingIntent(int requestCode) {
        int pendingFlags = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingFlags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(this, requestCode, getIntent(), pendingFlags);
    }

    /**
     * Live events are applied without a forced rebuild and with dialogs allowed.
     */
    @Override
    public final void onStatusChanged(StatusEvent status) {

        applyStatus(status, false, isServiceBound(), false);
    }

    /**
     * Any click clears the autostart name and stage, so a manual connect or disconnect never
     * finishes the activity on connect.
     */
    @Override
    public void onClick(View view) {
        autostartProfile = null;
        autostartState = 1;
        int id = view.getId();
        if (id == R.id.connect) {
            connectWithPermission();
        } else if (id == R.id.disconnect) {
            stopVpn(false);
        }
    }

    /**
     * The bar is visible only strictly between 0 and 99: 50 shows it at 50, while 0 and 99 hide
     * it.
     */
    public final void updateProgress(int progress) {
        if (progress <= 0 || progress >= 99) {
            hideViews(progressBar);
            return;
        }
        showViews(progressBar);
        progressBar.setProgress(progress);
    }

    /**
     * Only when isServiceBound() is true: it reads transport stats from the service client, counts
     * the duration from connectTime while running and shows zeros otherwise. The totals are
     * formatted into the duration string resource; 3725 seconds becomes 1:02:05.
     */
    public final void updateStats() {
        if (isServiceBound()) {
            TransferStats tcpUdpStats = null;

            if (vpnService != null) {
                OpenVPNService openVPNService = vpnService;
                tcpUdpStats = new TransferStats();
                ClientAPI_TransportStats stats = openVPNService.client.transport_stats();

                if (openVPNService.running) {
                    // elapsedRealtime is in milliseconds, so dividing by 1000 gives whole seconds;
                    // negative results are clamped to 0.
                    int elapsedSeconds = (int) (SystemClock.elapsedRealtime() - openVPNService.connectTime) / 1000;
                    tcpUdpStats.duration = Math.max(elapsedSeconds, 0);
                    tcpUdpStats.bytesIn = stats.getBytesIn();
                    tcpUdpStats.bytesOut = stats.getBytesOut();
                    stats.getLastPacketReceived();
                } else {
                    tcpUdpStats.duration = 0;
                    tcpUdpStats.bytesIn = 0L;
                    tcpUdpStats.bytesOut = 0L;
                }
            }
            int duration = tcpUdpStats.duration;
            int hours = duration / 3600;
            int minutes = (duration / 60) % 60;
            int seconds = duration % 60;
            String formattedDuration = String.format("%d:%02d:%02d", hours, minutes, seconds);

            String statusText = String.format(Locale.ENGLISH, getString(R.string.duration),
                    formattedDuration,
                    ClientUtil.formatBytes(tcpUdpStats.bytesIn),
                    ClientUtil.formatBytes(tcpUdpStats.bytesOut));

            statusDetail.setText(statusText);
        }
    }

    /**
     * Only the info item opens a screen; every item is reported as handled.
     */
    @Override
    public final boolean onOptionsItemSelected(final MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.main_info) {
            startActivity(new Intent(this, OpenVPNAbout.class));
        }
        return true;
    }

    /**
     * Import first asks for storage read permission, and the result goes to ResultCallback with
     * code 1. Returning false leaves the tapped item unselected in the bar.
     */
    @Override
    public final boolean onNavigationItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.nav_import) {
            importLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
        } else if (itemId == R.id.nav_proxy) {
            startActivity(new Intent(this, OpenVPNAddProxy.class));
        } else if (itemId == R.id.nav_settings) {
            startActivity(new Intent(this, OpenVPNSettings.class));
        }
        return false;
    }

    /**
     * Dispatches on item ids, which addMenuItem sets to string resource ids, and reads the target
     * name from the item's intent extra. Delete and rename open confirmation dialogs whose
     * listeners do the actual change; the change items just open the spinner dropdown.
     */
    @Override
    public final boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        final OpenVPNService.ProfileList profiles = getProfiles();

        // Kiểm tra nút hủy
        if (itemId == R.string.profile_context_cancel || itemId == R.string.proxy_context_cancel) {
            return true;
        }

        // Xử lý "Forget credentials"
        if (itemId == R.string.profile_context_forget_creds) {
            String profileName = getMenuKey(menuItem);
            if (profileName != null) {
                Profile profile = profiles.findByName(profileName);
                if (profile != null) {
                    // After forgetting, a forced rebuild reloads the fields so the password row
                    // shows empty.
                    passwordUtil.forget(profile.name);
                    refreshProfileUi(isServiceBound(), 0x10000, null);
                }
            }
            return true;
        }

        Spinner targetSpinner;
        // Thay đổi profile
        if (itemId == R.string.profile_context_menu_change_profile) {
            targetSpinner = profileSpinner;
            targetSpinner.performClick();
            return true;
        }

        // Xóa profile
        if (itemId == R.string.profile_context_menu_delete) {
            String profileName = getMenuKey(menuItem);
            if (profileName != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                builder.setTitle(R.string.delete_profile_confirm_title);
                builder.setMessage(profileName);
                builder.setPositiveButton(R.string.delete_profile_confirm_yes,
                        new DeleteProfileListener(this, profileName));
                builder.setNegativeButton(R.string.delete_profile_confirm_cancel, null);
                builder.show();
            }
            return true;
        }

        // Đổi tên profile
        if (itemId == R.string.profile_context_menu_rename) {
            String profileName = getMenuKey(menuItem);
            if (profileName != null) {
                View dialogView = getLayoutInflater().inflate(R.layout.layout_dialog_rename, null);
                EditText renameInput = dialogView.findViewById(R.id.rename_profile_name);
                renameInput.setInputType(InputType.TYPE_CLASS_TEXT);
                renameInput.setText(profileName);
                renameInput.selectAll();

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                builder.setTitle(R.string.rename_profile_title);
                builder.setView(dialogView);
                builder.setPositiveButton(R.string.rename_profile_yes,
                        new EditDialogListener(this, renameInput, profileName, 1));
                builder.setNegativeButton(R.string.rename_profile_cancel, null);
                builder.show();
            }
            return true;
        }

        // Thay đổi proxy
        if (itemId == R.string.proxy_context_change_proxy) {
            targetSpinner = proxySpinner;
            targetSpinner.performClick();
            return true;
        }

        // Xóa proxy
        if (itemId == R.string.proxy_context_delete) {
            String proxyName = getMenuKey(menuItem);
            if (proxyName != null) {
                ProxyList proxyStore = getProxyStore();
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                builder.setTitle(R.string.proxy_delete_confirm_title);
                builder.setMessage(proxyName);
                builder.setPositiveButton(R.string.proxy_delete_confirm_yes, new EditDialogListener(this, proxyStore, proxyName, 0));
                builder.setNegativeButton(R.string.proxy_delete_confirm_cancel, null);
                builder.show();
            }
            return true;
        }

        // Chỉnh sửa proxy
        if (itemId == R.string.proxy_context_edit) {
            String proxyName = getMenuKey(menuItem);
            String existingName = getMenuKey(menuItem);
            if (proxyName != null) {
                Intent intent = new Intent(this, OpenVPNAddProxy.class)
                        .putExtra("net.alrolin.openvpn.PROXY_NAME", existingName);
                startActivity(intent);
            }
            return true;
        }

        // Quên thông tin đăng nhập proxy
        if (itemId == R.string.proxy_context_forget_creds) {
            String proxyName = getMenuKey(menuItem);
            ProxyList proxyStore = getProxyStore();
            if (proxyStore != null) {
                ProxyList.Item httpProxy = proxyStore.findProxy(proxyName);
                if (httpProxy != null) {
                    // Both proxy credentials are cleared and the store is marked modified before
                    // it is saved.
                    httpProxy.password = "";
                    httpProxy.username = "";
                    proxyStore.modified = true;
                }
                proxyStore.save();
            }
            return true;
        }

        return false;
    }

    /**
     * Reads the extra that addMenuItem put on items created with a key; items without a key have
     * no intent attached.
     */
    public final String getMenuKey(MenuItem menuItem) {
        return menuItem.getIntent().getStringExtra("net.alrolin.openvpn.MENU_KEY");
    }

    /**
     * Back opens a three-way dialog (cancel, confirm exit, or another exit choice) instead of
     * leaving right away.
     */
    @Override
    public final void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle(R.string.confirm);
        builder.setMessage(R.string.exit_confirm);
        builder.setNegativeButton(R.string.dialog_negative, null);
        builder.setPositiveButton(R.string.dialog_positive, new ExitConfirmListener(this, 0));
        builder.setNeutralButton(R.string.click_exit, new ExitListener(this, 0));
        builder.show();
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Replacing the stored intent lets handleAutostart see an autostart extra delivered to the
     * already running activity.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
}
