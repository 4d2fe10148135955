package com.galdato.shell.settings.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.EthernetManager;
import android.net.IpConfiguration;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.galdato.shell.FS;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The network jobs, through NetworkManager's statics as the native core calls them. */
@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {
    private Activity activity;
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    private NetworkHandler networkHandler;

    @Before
    public void setUp() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        FS.init(app);
        // The platform's Ethernet service, which Robolectric does not run.
        EthernetManager ethernetManager = ReflectionHelpers.callConstructor(EthernetManager.class,
                ReflectionHelpers.ClassParameter.from(Context.class, app),
                ReflectionHelpers.ClassParameter.from(android.net.IEthernetManager.class, null));
        ShadowContextImpl shadowContext = Shadow.extract(app.getBaseContext());
        shadowContext.setSystemService("ethernet", ethernetManager);

        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager.setWifiEnabled(true);

        // As MainActivity does: create, init, start on resume.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        NetworkState networkState = new NetworkState();
        networkHandler = new NetworkHandler(activity, networkState);
        NetworkManager.init(activity, networkState, networkHandler);
        networkHandler.start();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        networkHandler.stop();
        networkHandler.deinit();
    }

    private static ScanResult scanResult(String ssid, String caps, int level) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = "00:11:22:33:44:55";
        r.capabilities = caps;
        r.level = level;
        return r;
    }

    private static AdvancedNetworkConfiguration staticConf(String ip) {
        return new AdvancedNetworkConfiguration(ip, 24, "192.168.5.1", "192.168.5.2", "8.8.8.8");
    }

    private WifiConfiguration configured(String ssid) {
        for (WifiConfiguration c : wifiManager.getConfiguredNetworks())
            if (("\"" + ssid + "\"").equals(c.SSID))
                return c;
        return null;
    }

    @Test
    public void networkStatusFollowsTheConnectivityBroadcasts() throws Exception {
        CurrentNetworkInfo info = NetworkManager.getNetworkInfo();
        assertTrue(info.wifiEnabled);
        assertFalse(info.ethernetConnected);

        NetworkInfo eth = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivityManager).setActiveNetworkInfo(eth);
        LinkProperties lp = new LinkProperties();
        lp.addLinkAddress(new LinkAddress(InetAddress.getByName("10.0.0.7"), 16));
        lp.addDnsServer(InetAddress.getByName("10.0.0.1"));
        shadowOf(connectivityManager).setLinkProperties(connectivityManager.getActiveNetwork(), lp);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(NetworkManager.getNetworkInfo().ethernetConnected);
        AdvancedNetworkConfiguration props = NetworkManager.getActiveNetworkProperties();
        assertEquals("10.0.0.7", props.ip);
        assertEquals(16, props.ipPrefixLength);
        assertEquals("10.0.0.1", props.dns1);
        assertEquals("", props.dns2);
    }

    @Test
    public void wifiScanReturnsTheVisibleNetworks() throws Exception {
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"Office\"";
        saved.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        int id = wifiManager.addNetwork(saved);
        NetworkManager.setWifiNetworkIpConfig("Office", staticConf("192.168.5.20"), false);
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                scanResult("Office", "[WPA2-PSK-CCMP][ESS]", -40),
                scanResult("Cafe", "[ESS]", -90),
                scanResult("", "[ESS]", -30)));

        // The core calls it from its own thread and blocks until the UI thread has the results.
        final AtomicReference<WifiScanResult[]> result = new AtomicReference<>();
        Thread caller = new Thread(() -> result.set(NetworkManager.scanWifiNetworks()));
        caller.start();
        while (caller.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            caller.join(20);
        }

        WifiScanResult[] list = result.get();
        assertEquals(2, list.length);
        WifiScanResult office = list[0].ssid.equals("Office") ? list[0] : list[1];
        WifiScanResult cafe = office == list[0] ? list[1] : list[0];
        assertEquals(CurrentNetworkInfo.SECURITY_PSK, office.security);
        assertEquals(CurrentNetworkInfo.SECURITY_NONE, cafe.security);
        // The saved network's static set-up comes with it; the unknown one has none.
        assertEquals("192.168.5.20", office.advancedNetConfig.ip);
        assertNull(cafe.advancedNetConfig);
    }

    @Test
    public void joinSaveAndSwitchWifiOff() {
        NetworkManager.setWifiNetwork("Home", CurrentNetworkInfo.SECURITY_PSK, "secret123", false, null);
        WifiConfiguration home = configured("Home");
        assertNotNull(home);
        assertEquals("\"secret123\"", home.preSharedKey);
        assertTrue(home.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));

        NetworkManager.saveWifiConfiguration("Home");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(wifiManager).wasConfigurationSaved());

        NetworkManager.setWifiDeviceEnabled(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(wifiManager.isWifiEnabled());
    }

    private void supplicant(SupplicantState state) {
        Intent i = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        i.putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) state);
        activity.sendBroadcast(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aDropAfterTheHandshakeIsAnAuthErrorAndAfterAssociationAnotherError() {
        NetworkManager.setWifiNetwork("Home", CurrentNetworkInfo.SECURITY_PSK, "wrong", false, null);
        supplicant(SupplicantState.ASSOCIATED);
        supplicant(SupplicantState.FOUR_WAY_HANDSHAKE);
        supplicant(SupplicantState.DISCONNECTED);
        assertEquals(CurrentNetworkInfo.WIFI_STATUS_FAILED_AUTH_ERROR, NetworkManager.getNetworkInfo().wifiStatus);

        // A new attempt starts clean; two drops after association make an "other" error.
        NetworkManager.setWifiNetwork("Home", CurrentNetworkInfo.SECURITY_PSK, "secret", false, null);
        assertEquals(CurrentNetworkInfo.WIFI_STATUS_OK, NetworkManager.getNetworkInfo().wifiStatus);
        supplicant(SupplicantState.ASSOCIATED);
        supplicant(SupplicantState.DISCONNECTED);
        assertEquals(CurrentNetworkInfo.WIFI_STATUS_OK, NetworkManager.getNetworkInfo().wifiStatus);
        supplicant(SupplicantState.DORMANT);
        assertEquals(CurrentNetworkInfo.WIFI_STATUS_FAILED_OTHER_ERROR, NetworkManager.getNetworkInfo().wifiStatus);
    }

    @Test
    public void staticIpOnSavedWifi() {
        NetworkManager.setWifiNetwork("Home", CurrentNetworkInfo.SECURITY_NONE, "", false, null);
        NetworkManager.setWifiNetworkIpConfig("Home", staticConf("192.168.5.10"), true);
        IpConfiguration ip = configured("Home").getIpConfiguration();
        assertEquals(IpConfiguration.IpAssignment.STATIC, ip.getIpAssignment());
        assertEquals("192.168.5.10", ip.getStaticIpConfiguration().ipAddress.getAddress().getHostAddress());

        // A part that is no dotted IPv4 address is set as 0.0.0.0.
        NetworkManager.setWifiNetworkIpConfig("Home", new AdvancedNetworkConfiguration(
                "192.168.5.11", 24, "192.168.5.1", "dns.example", ""), false);
        ip = configured("Home").getIpConfiguration();
        assertEquals("192.168.5.11", ip.getStaticIpConfiguration().ipAddress.getAddress().getHostAddress());
        assertEquals("0.0.0.0", ip.getStaticIpConfiguration().dnsServers.get(0).getHostAddress());
    }
}
