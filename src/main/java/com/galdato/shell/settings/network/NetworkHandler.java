/*
 * Drives the device's network settings. It reads Ethernet and Wi-Fi status into a NetworkState,
 * and applies Wi-Fi networks, static or DHCP IP settings and Ethernet settings through the
 * platform managers. ConnectivityListener callbacks run onConnectivityChange and
 * onWifiListChanged, which push connection status and scan results into NetworkState.
 * onConnectivityChange also restarts a loop that loads location info while a network is connected.
 * All delayed work runs as Runnables on one Handler, and each is removed before it is posted
 * again. A supplicant-state receiver is registered only while a setWifiNetwork attempt is in
 * progress, and it turns that attempt's state sequence into auth or other errors.
 */
package com.galdato.shell.settings.network;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.EthernetManager;
import android.net.IpConfiguration;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkUtils;
import android.net.RouteInfo;
import android.net.StaticIpConfiguration;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.OutlinedHelpers;

import com.galdato.shell.ShellWrapper;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives connectivity and scan-list callbacks from its own ConnectivityListener, which is
 * created in the constructor with this as the listener.
 */
public class NetworkHandler implements ConnectivityListener.Listener,
                                       ConnectivityListener.WifiNetworkListener {
    private static final String TAG = "NetworkHandler";

    private static final String DEFAULT_ZERO_IP = "0.0.0.0";
    /**
     * Base delay in milliseconds for location-info retries. The real delay is this times the
     * current attempt counter.
     */
    private static final int LOCATION_INFO_CHECK_DELAY = 4000;
    private static final int LOCATION_INFO_CHECK_MAX_ATTEMPTS = 10;
    private static final String LOCATION_INFO_PATH = "/tmp/location_info.properties";

    /**
     * Guards start() and stop(), so a repeated call of either does nothing.
     */
    private boolean isStarted = false;
    private Context context;
    private Activity activity;

    private final ConnectivityListener    connectivityListener;
    private final ConnectivityManager     connectivityManager;
    private final WifiManager             wifiManager;

    /**
     * Stays null when the platform gives no "ethernet" service. Both Ethernet helpers then find
     * every Method field null and do nothing.
     */
    private EthernetManager ethernetManager = null;
    /**
     * Two pairs of reflected EthernetManager calls: one without an interface name and one taking
     * an interface name. Each pair is set or cleared as a whole in initEthernetManager.
     */
    private Method get_configuration = null;
    private Method set_configuration = null;
    private Method get_interface_configuration = null;
    private Method set_interface_configuration = null;

    private NetworkState networkState;

    /**
     * Created on the thread that builds this object, so every posted Runnable runs on that
     * thread's looper.
     */
    private Handler handler = new Handler();
    /**
     * Asks for a Wi-Fi scan, then reposts itself every 3000 ms until it is removed. Removing first
     * keeps only one pending copy.
     */
    private final Runnable refreshScanResultsRunnable = new Runnable() {
        @Override
        public void run() {
            connectivityListener.scanWifiAccessPoints(NetworkHandler.this);
            handler.removeCallbacks(refreshScanResultsRunnable);
            handler.postDelayed(refreshScanResultsRunnable, 3000);
        }
    };
    private List<ScanResult> lastWifiScanResults = null;

    private BroadcastReceiver wifiReceiver     = null;
    /**
     * Tracks whether wifiReceiver is registered. Unregistering a receiver that is not registered
     * throws on Android, so deactivateWifiReceiver checks this flag first.
     */
    private boolean           wifiReceiverActive   = false;

    /**
     * Progress flags for the current connection attempt, set from supplicant states. A later
     * DISCONNECTED, DORMANT or INACTIVE state is judged by how far the attempt got.
     */
    private boolean wasAssociating = false;
    private boolean wasAssociated = false;
    private boolean wasHandshaking = false;

    private int locationInfoCheckCounter = 0;
    /**
     * Polls for location info while the active network is connected. If the network is down, it
     * stops without rescheduling and waits for the next connectivity change.
     */
    private final Runnable checkLocationInfoRunnable = new Runnable() {
        @Override
        public void run() {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            boolean connected = networkInfo != null && networkInfo.isConnected();
            if (!connected) {
                return;
            }

            // Once the properties file exists, nothing more is scheduled.
            if (OutlinedHelpers.fileExists(LOCATION_INFO_PATH)) {
                handler.removeCallbacks(checkLocationInfoRunnable);
                debug("Location info already exists");
                return;
            }

            locationInfoCheckCounter++;
            info("Trying to load location info... (attempt %d)", locationInfoCheckCounter);
            boolean locationInfoOk = ShellWrapper.tryLoadLocationInfo();
            // A failed load puts the counter back to 1, so the next try comes 4000 ms later and
            // the limit of 10 is not reached. Only loads that report success raise the counter.
            // For example, a counter of 3 schedules the next check 12000 ms out.
            if (!locationInfoOk) {
                // Reset counter for another series of attempts.
                locationInfoCheckCounter = 1;
            }

            if (locationInfoCheckCounter >= LOCATION_INFO_CHECK_MAX_ATTEMPTS) {
                // Will check again on next network change event.
                return;
            }

            handler.removeCallbacks(checkLocationInfoRunnable);
            handler.postDelayed(checkLocationInfoRunnable,
                    locationInfoCheckCounter * LOCATION_INFO_CHECK_DELAY);
        }
    };

    private WifiManager.WifiLock wifiLock = null;
    /**
     * Keeps retrying once a second until Wi-Fi reports enabled, then starts the 3000 ms scan loop
     * right away.
     */
    private final Runnable startWifiScanRunnable = new Runnable() {
        @Override
        public void run() {
            if (!ensureWifiEnabled()) {
                // Try again in a sec.
                handler.removeCallbacks(startWifiScanRunnable);
                handler.postDelayed(startWifiScanRunnable, 1000);
                return;
            }
            handler.removeCallbacks(refreshScanResultsRunnable);
            handler.post(refreshScanResultsRunnable);
        }
    };

    /**
     * Needs the Activity both for its application context and to register and unregister
     * wifiReceiver.
     */
    public NetworkHandler(Activity activity, NetworkState networkState) {
        this.context = activity.getApplicationContext();
        this.activity = activity;
        this.networkState = networkState;

        this.connectivityListener = new ConnectivityListener(context, this);
        this.connectivityManager =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.wifiManager =
                (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

        initWifiReceiver();
        initEthernetManager();
    }

    private static final String ETHERNET_INTERFACE = "eth0";

    /**
     * Finds the configuration calls the platform's EthernetManager offers: the old ones without
     * an interface name, or the per-interface ones.
     */
    private void initEthernetManager() {
        try {
            // Looks up the service by the plain name "ethernet". A missing service leaves
            // ethernetManager null and every Ethernet read or write does nothing.
            ethernetManager = (EthernetManager) context.getSystemService("ethernet");
        } catch (Exception e) {
            warn("No EthernetManager: %s", e.getMessage());
        }
        if (ethernetManager == null) {
            warn("EthernetManager not available");
            return;
        }
        Class<?> cls = ethernetManager.getClass();
        try {
            // Both calls of the pair must exist. If either lookup fails, both fields are cleared,
            // so the getter and the setter are always used from the same pair.
            get_configuration = cls.getMethod("getConfiguration");
            set_configuration = cls.getMethod("setConfiguration", IpConfiguration.class);
        } catch (NoSuchMethodException e) {
            get_configuration = null;
            set_configuration = null;
        }
        try {
            get_interface_configuration = cls.getMethod("getConfiguration", String.class);
            set_interface_configuration = cls.getMethod("setConfiguration", String.class, IpConfiguration.class);
        } catch (NoSuchMethodException e) {
            get_interface_configuration = null;
            set_interface_configuration = null;
        }
    }

    private void initWifiReceiver()
    {
        // Builds the receiver only. setWifiNetwork registers it after a network has been added or
        // updated.
        this.wifiReceiver =
                new BroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context context, Intent intent)
                    {
                        if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                            SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                            // Maps the state sequence of one attempt onto errors. A handshake
                            // followed by DISCONNECTED or DORMANT means an auth error. Association
                            // followed by a drop, or INACTIVE after associating, means an other
                            // error. SCANNING clears all three flags for a new attempt.
                            debug("Got supplicant state: %s", state.name());
                            switch (state) {
                                case INACTIVE:
                                    if (wasAssociating || wasAssociated) {
                                        networkState.setWifiOtherError(false);
                                    }
                                    break;
                                case DISCONNECTED:
                                case DORMANT:
                                    // The handshake check comes before the association check, so
                                    // an attempt that reached a handshake is reported as an auth
                                    // error even though it was also associated.
                                    if (wasHandshaking) {
                                        networkState.setWifiAuthError();
                                    } else if (wasAssociated) {
                                        networkState.setWifiOtherError(false);
                                    }
                                    break;
                                case UNINITIALIZED:
                                case INTERFACE_DISABLED:
                                    networkState.setWifiOtherError(false);
                                    break;
                                case ASSOCIATING:
                                    wasAssociating = true;
                                    break;
                                case ASSOCIATED:
                                    wasAssociated = true;
                                    break;
                                case FOUR_WAY_HANDSHAKE:
                                case GROUP_HANDSHAKE:
                                    wasHandshaking = true;
                                    break;
                                case SCANNING:
                                    wasAssociated = false;
                                    wasAssociating = false;
                                    wasHandshaking = false;
                                    break;
                            }
                        }
                    }
                };
    }

    private void deactivateWifiReceiver()
    {
        if (!this.wifiReceiverActive) {
            return;
        }
        debug("Unregistering receiver");
        if (this.wifiReceiver != null) {
            this.activity.unregisterReceiver(this.wifiReceiver);
        }
        this.wifiReceiverActive = false;
        // Dropping the receiver also clears the Wi-Fi errors it reported and resets the attempt
        // flags, so an old attempt's state does not leak into the next one.
        networkState.clearWifiErrors();

        wasAssociated = false;
        wasAssociating = false;
        wasHandshaking = false;
    }

    public void start() {
        if (isStarted) {
            return;
        }

        connectivityListener.start();
        isStarted = true;
        // Pushes the current status at once, without waiting for the first broadcast. The null
        // intent is never read by onConnectivityChange.
        onConnectivityChange(null);
    }

    public void stop()
    {
        if (!isStarted) {
            return;
        }

        // Clears all three Runnables, so no scan, location check or enable retry runs after stop.
        deactivateWifiReceiver();

        handler.removeCallbacks(refreshScanResultsRunnable);
        handler.removeCallbacks(checkLocationInfoRunnable);
        handler.removeCallbacks(startWifiScanRunnable);
        connectivityListener.stop();
        isStarted = false;
    }

    public void finishSetup() {
        disableAllNetworksIfEthernetConnected();
    }

    public void deinit() {
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        wifiLock = null;
    }

    /**
     * Disables every saved Wi-Fi network while Ethernet is reported connected. It does nothing
     * when the saved list is null.
     */
    public void disableAllNetworksIfEthernetConnected()
    {
        if (!networkState.isEthernetConnected()) {
            return;
        }
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs == null) {
            return;
        }
        info("Ethernet connected: disabling %d Wi-Fi networks", configs.size());
        for (WifiConfiguration config : configs) {
            wifiManager.disableNetwork(config.networkId);
        }
    }

    @Override
    public void onConnectivityChange(Intent intent)
    {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // Ethernet counts as connected only when it is the active network. Wi-Fi is checked
        // separately below across all networks.
        boolean ethernetConnected = info != null && info.getType() == ConnectivityManager.TYPE_ETHERNET;

        boolean wifiEnabled = wifiManager.isWifiEnabled();

        boolean wifiConnected = false;
        String wifiSsid = null;
        int wifiSecurity = 0;
        AdvancedNetworkConfiguration currentWifiAdvancedNetworkConfig = null;
        if (wifiEnabled) {
            // Wi-Fi counts as connected if any network of type WIFI is in state CONNECTED, even
            // when it is not the active one.
            for (Network network : connectivityManager.getAllNetworks()) {
                info = connectivityManager.getNetworkInfo(network);
                if (info != null &&
                    info.getType() == ConnectivityManager.TYPE_WIFI &&
                    info.getState() == NetworkInfo.State.CONNECTED) {
                    wifiConnected = true;
                    break;
                }
            }
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                wifiSsid = wifiInfo.getSSID();
                if (wifiSsid != null) {
                    wifiSsid = wifiInfo.removeDoubleQuotes(wifiSsid);
                    // Values that mean no usable SSID are reported as an empty string. A null SSID
                    // stays null.
                    if (wifiSsid.equals("0x") ||
                            wifiSsid.equals("<unknown ssid>")) {
                        wifiSsid = "";
                    }
                }
                wifiSecurity = CurrentNetworkInfo.fromWifiSecurity(
                        WifiConfigHelper.getCurrentConnectionSecurity(
                                wifiManager, wifiInfo));
                WifiConfiguration config =
                        WifiConfigHelper.getWifiConfiguration(wifiManager,
                                wifiInfo.getNetworkId());
                if (config != null) {
                    // Advanced settings are reported only for a saved network with a STATIC IP
                    // setup. Otherwise this stays null.
                    currentWifiAdvancedNetworkConfig =
                            getAdvancedNetConfigFromIpConfig(config.getIpConfiguration());
                }
            } else {
                wifiConnected = false;
            }
        }

        int wifiSignalPercent = connectivityListener.getConnectivityStatus().mWifiSignalStrength;

        networkState.setNetworkConnectivity(ethernetConnected,
                                            wifiConnected,
                                            wifiEnabled,
                                            wifiSsid,
                                            wifiSecurity,
                                            wifiSignalPercent,
                                            getAdvancedNetConfigFromIpConfig(ethernetManagerGetConfiguration()),
                                            currentWifiAdvancedNetworkConfig);

        ShellWrapper.onNetworkChange();

        // Each network change starts a new location-info series with the counter at 0, replacing
        // any pending check.
        locationInfoCheckCounter = 0;
        handler.removeCallbacks(checkLocationInfoRunnable);
        handler.post(checkLocationInfoRunnable);
    }

    @Override
    public void onWifiListChanged()
    {
        // Keeps the raw scan list and hands NetworkState the filtered WifiScanResult list. A null
        // list from the platform is passed on as null.
        lastWifiScanResults = wifiManager.getScanResults();
        networkState.setWifiScanResults(makeWifiScanResults(lastWifiScanResults));
    }

    /**
     * Reports the active link's first IPv4 address and prefix, the gateway of the first default
     * route, and the first two DNS servers. Anything missing is an empty string or 0. With no
     * active network, every field is empty.
     */
    public AdvancedNetworkConfiguration getActiveNetworkProperties()
    {
        Network network = connectivityManager.getActiveNetwork();
        LinkProperties lp;
        if (network == null) {
            lp = null;
        } else {
            lp = connectivityManager.getLinkProperties(network);
        }
        if (lp != null) {
            String ipAddress = "";
            int ipPrefixLength = 0;
            for (LinkAddress linkAddress : lp.getLinkAddresses()) {
                InetAddress address = linkAddress.getAddress();
                if (linkAddress.getAddress() instanceof Inet4Address) {
                    ipAddress = address.getHostAddress();
                    ipPrefixLength = linkAddress.getPrefixLength();
                    info("Active addr: '%s', prefix len: %d", ipAddress, ipPrefixLength);
                    break;
                }
            }
            String gateway = "";
            for (RouteInfo route : lp.getRoutes()) {
                if (route.isDefaultRoute()) {
                    gateway = route.getGateway().getHostAddress();
                    info("Active default gateway: %s", gateway);
                    break;
                }
            }
            List<InetAddress> dns = lp.getDnsServers();
            String dns1 = "";
            String dns2 = "";
            if (dns.size() >= 1) {
                dns1 = dns.get(0).getHostAddress();
                info("Active dns1: %s", dns1);
            }
            if (dns.size() >= 2) {
                dns2 = dns.get(1).getHostAddress();
                info("Active dns2: %s", dns2);
            }
            return new AdvancedNetworkConfiguration(ipAddress, ipPrefixLength, gateway, dns1, dns2);
        }
        return new AdvancedNetworkConfiguration("", 0, "", "", "");
    }

    public void setWifiDeviceEnabled(boolean enabled)
    {
        info("setWifiDeviceEnabled(%d)", enabled ? 1 : 0);
        // Before disabling, drops the receiver and the scan and enable loops, so they do not keep
        // polling a radio that is off.
        if (!enabled) {
            deactivateWifiReceiver();
            handler.removeCallbacks(refreshScanResultsRunnable);
            handler.removeCallbacks(startWifiScanRunnable);
        }
        if (!wifiManager.setWifiEnabled(enabled)) {
            error("Failed to %s Wi-Fi", enabled ? "enable" : "disable");
        }
    }

    public void startWifiScan()
    {
        info("startWifiScan()");
        // Any earlier connection attempt stops being tracked. run() is called directly, so the
        // first enable check happens now and not on the handler.
        deactivateWifiReceiver();

        startWifiScanRunnable.run();
    }

    private static void error(String format, Object... args) {
        Log.e(TAG, String.format(format, args));
    }

    private static void warn(String format, Object... args) {
        Log.w(TAG, String.format(format, args));
    }

    private static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    private static void debug(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    /**
     * A null configuration selects DHCP.
     */
    public void setEthernetNetwork(AdvancedNetworkConfiguration advancedNetworkConfig)
    {
        info("setEthernetNetwork()");
        IpConfiguration ipConfigToSet;
        if (advancedNetworkConfig == null) {
            ipConfigToSet = new IpConfiguration();
            ipConfigToSet.setIpAssignment(IpConfiguration.IpAssignment.DHCP);
        } else {
            ipConfigToSet = makeIpConfiguration(advancedNetworkConfig);
            if (ipConfigToSet == null) {
                warn("Couldn't make IP configuration for Ethernet");
                return;
            }
        }
        ipConfigToSet.setProxySettings(IpConfiguration.ProxySettings.NONE);
        ethernetManagerSetConfiguration(ipConfigToSet);
    }

    public void setWifiNetwork(String ssid, int security, String password, boolean isHidden, AdvancedNetworkConfiguration advancedNetworkConfig)
    {
        // The password itself is never logged.
        info("setWifiNetwork(%s, %s, %s%s)", ssid,
                                              CurrentNetworkInfo.securityToString(security),
                                              TextUtils.isEmpty(password) ? "" : "******",
                                              isHidden ? " [customNetwork]" : "");

        // Unregisters any earlier receiver first, so the registration below is never a second one.
        deactivateWifiReceiver();
        if (!ensureWifiEnabled()) {
            return;
        }

        WifiSecurity wifiSecurity = CurrentNetworkInfo.toWifiSecurity(security);
        // The password is stored in the format its security type needs. Null counts as empty. The
        // IP setup is either the given static setup or DHCP.
        WifiConfiguration config = WifiConfigHelper.getConfiguration(context, ssid, wifiSecurity);
        config.hiddenSSID = isHidden;
        setWifiConfigurationPassword(config, wifiSecurity, password == null ? "" : password);
        if (advancedNetworkConfig != null) {
            IpConfiguration ipConfig = makeIpConfiguration(advancedNetworkConfig);
            if (ipConfig == null) {
                warn("Couldn't make IP configuration for '%s'", ssid);
                return;
            }
            config.setIpConfiguration(ipConfig);
        } else {
            IpConfiguration ipConfig = new IpConfiguration();
            ipConfig.setIpAssignment(IpConfiguration.IpAssignment.DHCP);
            config.setIpConfiguration(ipConfig);
        }

        // A network that is already saved is updated and keeps its ID. A new one is added. Either
        // call returns -1 on failure.
        int networkId = WifiConfigHelper.isNetworkSaved(config)
                ? wifiManager.updateNetwork(config) : wifiManager.addNetwork(config);
        if (networkId == -1) {
            error("Couldn't add Wi-Fi network '%s'", ssid);
            networkState.setWifiOtherError(true);
            return;
        }

        // Follows this attempt's supplicant states, to report auth and other errors.
        activity.registerReceiver(wifiReceiver,
                new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
        wifiReceiverActive = true;

        // Passing true disables the other saved networks, so the supplicant tries only this one,
        // and reconnect starts that try.
        wifiManager.enableNetwork(networkId, true);
        wifiManager.reconnect();
    }

    /**
     * Keeps the saved networks with this SSID enabled and stores the configuration.
     */
    public void saveWifiConfiguration(String ssid)
    {
        info("saveWifiConfiguration(%s)", ssid);
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        boolean found = false;
        if (configs != null) {
            for (WifiConfiguration cfg : configs) {
                // Every saved network with a matching SSID is enabled. false leaves the other
                // networks as they are. Nothing is saved if none matches.
                if (cfg.SSID != null && WifiInfo.removeDoubleQuotes(cfg.SSID).equals(ssid)) {
                    wifiManager.enableNetwork(cfg.networkId, false);
                    found = true;
                }
            }
        }
        if (!found) {
            warn("Couldn't find configured wifi network for '%s'", ssid);
            return;
        }
        if (!wifiManager.saveConfiguration()) {
            error("Failed to save Wi-Fi configuration");
        }
    }

    /**
     * Returns true if Wi-Fi is already on, or if it reports enabled right after being asked to
     * turn on. Otherwise it returns false, and callers give up or retry later.
     */
    private boolean ensureWifiEnabled() {
        if (!wifiManager.isWifiEnabled()) {
            info("Enabling Wi-Fi");
            if (!wifiManager.setWifiEnabled(true)) {
                error("Failed to enable Wi-Fi");
                return false;
            }
            if (!wifiManager.isWifiEnabled()) {
                error("Wi-Fi not enabled unexpectedly");
                return false;
            }
        }
        return true;
    }

    private String toValidIpString(String ip) {
        if (TextUtils.isEmpty(ip)) {
            return DEFAULT_ZERO_IP;
        }
        String[] numbers = ip.split("\\.");
        if (numbers.length != 4) {
            return DEFAULT_ZERO_IP;
        }
        for (int i = 0; i < numbers.length; i++) {
            if (TextUtils.isEmpty(numbers[i]) ||
                    !TextUtils.isDigitsOnly(numbers[i])) {
                return DEFAULT_ZERO_IP;
            }
        }
        return ip;
    }

    private Inet4Address toInet4Address(String ip) {
        return (Inet4Address)NetworkUtils.numericToInetAddress(toValidIpString(ip));
    }

    /**
     * WEP keys of 10, 26 or 58 hex digits are stored raw. Any other WEP key, such as "secret", is
     * stored quoted as ASCII. A 64-digit hex PSK is a raw key; any other PSK is a quoted
     * passphrase. An empty PSK leaves the key unset. Types other than WEP, PSK and EAP are open
     * networks.
     */
    private static void setWifiConfigurationPassword(
            WifiConfiguration wifiConfig, WifiSecurity security, String password) {
        if (security == WifiSecurity.WEP) {
            int length = password.length();
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            if ((length == 10 || length == 26 || length == 58) &&
                password.matches("[0-9A-Fa-f]*")) {
                wifiConfig.wepKeys[0] = password;
            } else {
                wifiConfig.wepKeys[0] = '"' + password + '"';
            }
        } else if (security == WifiSecurity.PSK) {
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            if (password.length() == 0) {
                return;
            }
            if (password.matches("[0-9A-Fa-f]{64}")) {
                wifiConfig.preSharedKey = password;
            } else {
                wifiConfig.preSharedKey = '"' + password + '"';
            }
        } else if (security == WifiSecurity.EAP) {
            wifiConfig.preSharedKey = '"' + password + '"';
        } else {
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
    }

    private IpConfiguration makeIpConfiguration(AdvancedNetworkConfiguration commonConfig)
    {
        try {
            IpConfiguration conf = new IpConfiguration();
            conf.setIpAssignment(IpConfiguration.IpAssignment.STATIC);
            StaticIpConfiguration staticConf = new StaticIpConfiguration();
            conf.setStaticIpConfiguration(staticConf);
            debug("ip: '%s/%d'", commonConfig.ip, commonConfig.ipPrefixLength);
            Inet4Address inetAddress = toInet4Address(commonConfig.ip);
            staticConf.ipAddress = new LinkAddress(inetAddress, commonConfig.ipPrefixLength);
            debug("gateway: '%s'", commonConfig.gateway);
            staticConf.gateway = toInet4Address(commonConfig.gateway);
            debug("dns1: '%s'", commonConfig.dns1);
            staticConf.dnsServers.add(toInet4Address(commonConfig.dns1));
            debug("dns2: '%s'", commonConfig.dns2);
            staticConf.dnsServers.add(toInet4Address(commonConfig.dns2));
            return conf;
        } catch (IllegalArgumentException|ClassCastException e) {
            error("Invalid IP configuration: %s", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Puts a static IP setup on a saved network. With disconnect set, it also leaves the current
     * network and enables this one with the others disabled. A negative network ID turns the
     * disconnect off.
     */
    public void setWifiNetworkIpConfig(
            String ssid, AdvancedNetworkConfiguration conf, boolean disconnect)
    {
        info("setWifiNetworkIpConfig(%s: %s, dns: %s,%s, reconnect: %d)", ssid, conf.ip, conf.dns1,
             conf.dns2, disconnect ? 1 : 0);

        deactivateWifiReceiver();

        if (!ensureWifiEnabled()) {
            return;
        }

        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs == null) {
            warn("Couldn't retrieve wifi configurations");
            return;
        }

        WifiConfiguration config = null;
        // The loop does not break, so when several saved networks share the SSID, the last match
        // wins.
        for (WifiConfiguration cfg : configs) {
            if (WifiInfo.removeDoubleQuotes(cfg.SSID).equals(ssid)) {
                config = cfg;
            }
        }
        if (config == null) {
            warn("Couldn't find configured wifi network for '%s'", ssid);
            return;
        }

        IpConfiguration ipConfigToSet = makeIpConfiguration(conf);
        if (ipConfigToSet == null) {
            warn("Couldn't make IP configuration for '%s'", ssid);
            return;
        }

        info("Conf network ID: %d", config.networkId);
        if (config.networkId < 0) { // INVALID_NETWORK_ID
            warn("Bad network ID for '%s'", ssid);
            disconnect = false;
        }

        if (disconnect) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                info("Disable network %d", wifiInfo.getNetworkId());
                wifiManager.disableNetwork(wifiInfo.getNetworkId());
            }
        }

        info("Setting Wi-Fi ip configuration to Static(%s/%d, %s, %s, %s)",
             conf.ip, conf.ipPrefixLength, conf.gateway, conf.dns1, conf.dns2);

        // The new setup is set on the local object first. enableNetwork and updateNetwork then
        // work with the same config.networkId.
        config.setIpConfiguration(ipConfigToSet);
        if (disconnect) {
            wifiManager.enableNetwork(config.networkId, true);
        }

        wifiManager.updateNetwork(config);
    }

    /**
     * Prefers the call without an interface name and falls back to "eth0". Any reflection failure
     * is logged and gives null, like a missing manager.
     */
    private IpConfiguration ethernetManagerGetConfiguration() {
        try {
            if (get_configuration != null) {
                return (IpConfiguration) get_configuration.invoke(ethernetManager);
            }
            if (get_interface_configuration != null) {
                return (IpConfiguration) get_interface_configuration.invoke(ethernetManager, ETHERNET_INTERFACE);
            }
        } catch (Exception e) {
            error("Couldn't read Ethernet configuration: %s", e);
        }
        return null;
    }

    /**
     * Uses the same preference as the getter. With neither call available, it only logs a warning.
     */
    private void ethernetManagerSetConfiguration(IpConfiguration ipConfigToSet)
    {
        try {
            if (set_configuration != null) {
                set_configuration.invoke(ethernetManager, ipConfigToSet);
            } else if (set_interface_configuration != null) {
                set_interface_configuration.invoke(ethernetManager, ETHERNET_INTERFACE, ipConfigToSet);
            } else {
                warn("Ethernet configuration not supported");
            }
        } catch (Exception e) {
            error("Couldn't set Ethernet configuration: %s", e);
        }
    }

    /**
     * Only a STATIC configuration has advanced settings; anything else gives null.
     */
    private AdvancedNetworkConfiguration getAdvancedNetConfigFromIpConfig(IpConfiguration conf)
    {
        if (conf == null || conf.getIpAssignment() != IpConfiguration.IpAssignment.STATIC) {
            return null;
        }
        StaticIpConfiguration staticConf = conf.getStaticIpConfiguration();
        if (staticConf == null) {
            return null;
        }
        String ip = "";
        int prefix = 0;
        if (staticConf.ipAddress != null) {
            ip = staticConf.ipAddress.getAddress().getHostAddress();
            prefix = staticConf.ipAddress.getPrefixLength();
        }
        String gateway = staticConf.gateway == null ? "" : staticConf.gateway.getHostAddress();
        List<InetAddress> dns = staticConf.dnsServers;
        // Absent parts become empty strings or a prefix of 0, the same convention
        // getActiveNetworkProperties uses.
        String dns1 = dns.size() >= 1 ? dns.get(0).getHostAddress() : "";
        String dns2 = dns.size() >= 2 ? dns.get(1).getHostAddress() : "";
        return new AdvancedNetworkConfiguration(ip, prefix, gateway, dns1, dns2);
    }

    /**
     * Picks the saved network matching both SSID and security. Without one, a scan result has no
     * advanced settings.
     */
    private AdvancedNetworkConfiguration getConfiguredWifiAdvancedNetConfig(String ssid,
            WifiSecurity security, List<WifiConfiguration> configs)
    {
        WifiConfiguration config =
                WifiConfigHelper.chooseFromListBySsidAndSecurity(configs, ssid, security);
        if (config == null) {
            return null;
        }
        return getAdvancedNetConfigFromIpConfig(config.getIpConfiguration());
    }

    private List<WifiScanResult> makeWifiScanResults(
            List<ScanResult> scanResultList)
    {
        if (scanResultList == null) {
            return null;
        }
        List<WifiScanResult> result = new ArrayList<>();
        // Reads the saved networks once for the whole list instead of once per scan result.
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        for (int i = 0; i < scanResultList.size(); i++) {
            ScanResult scanResult = scanResultList.get(i);
            // Drops scan results whose SSID is null or only whitespace. Such entries cannot be
            // matched to a saved network or shown by name.
            if (scanResult.SSID == null || scanResult.SSID.trim().isEmpty()) {
                continue;
            }
            WifiSecurity security = WifiSecurity.getSecurity(scanResult);
            AdvancedNetworkConfiguration config = getConfiguredWifiAdvancedNetConfig(
                    scanResult.SSID, security, configs);
            result.add(new WifiScanResult(scanResult.SSID,
                                          CurrentNetworkInfo.fromWifiSecurity(security),
                                          WifiManager.calculateSignalLevel(scanResult.level, 101),
                                          config));
        }
        return result;
    }
}
