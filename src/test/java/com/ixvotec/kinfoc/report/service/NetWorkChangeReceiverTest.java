/*
 * Tests how NetWorkChangeReceiver maps the active network to a type constant, tells registered
 * listeners about changes, and uses the shared static APP_NETTYPE to skip repeat notices. Each
 * test sets the active network on the shadow ConnectivityManager. It then either calls the static
 * helpers directly or sends a CONNECTIVITY_ACTION broadcast. The @After hook clears the listener
 * and APP_NETTYPE so no state carries into the next test.
 */
package com.ixvotec.kinfoc.report.service;

import static android.net.ConnectivityManager.*;
import static android.net.NetworkInfo.State.*;
import static com.ixvotec.kinfoc.report.service.NetWorkChangeReceiver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetWorkChangeReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Integer> heard = new ArrayList<>();
    /**
     * Appends each type it is told to heard, in order, so tests can check both the values and any
     * duplicates.
     */
    private final NetworkListener listener = heard::add;
    private final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

    @After
    public void restore() {
        unregisterNetworkListener(listener);
        // APP_NETTYPE is static and outlives this instance; left at WIFI it would hide the first
        // WIFI notice of a later test.
        APP_NETTYPE = NETWORK_TYPE_NONE;
    }

    private void setNetwork(int type, int subType, NetworkInfo.State state) {
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, type, subType, true, state));
    }

    private void broadcast(int type, int subType) {
        setNetwork(type, subType, CONNECTED);
        app.sendBroadcast(new Intent(CONNECTIVITY_ACTION));
        // The broadcast is delivered through the main looper, so idling it makes onReceive run
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void getNetworkStateTellsTheActiveNetworkType() {
        // A null context gives UNKNOWN, which is distinct from NONE, the result when no network is
        // active.
        assertEquals(NETWORK_TYPE_UNKNOWN, getNetworkState(null));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(NETWORK_TYPE_NONE, getNetworkState(app));
        // A disconnected network counts as none even when it carries an LTE subtype.
        setNetwork(TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, DISCONNECTED);
        assertEquals(NETWORK_TYPE_NONE, getNetworkState(app));
        setNetwork(TYPE_WIFI, 0, DISCONNECTED);
        assertFalse(isWiFiActive(app));
        setNetwork(TYPE_WIFI, 0, CONNECTED);
        assertEquals(NETWORK_TYPE_WIFI, getNetworkState(app));
        assertTrue(isWiFiActive(app));
        setNetwork(TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_GPRS, CONNECTED);
        assertEquals(NETWORK_TYPE_2G, getNetworkState(app));
        assertFalse(isWiFiActive(app));
        setNetwork(TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, CONNECTED);
        assertEquals(NETWORK_TYPE_3G, getNetworkState(app));
    }

    @Test
    public void manifestReceiverTellsListenersOfEachChange() {
        registerNetworkListener(listener);
        // Registering the same listener twice still yields one notice per change.
        registerNetworkListener(listener);
        broadcast(TYPE_WIFI, 0);
        // This WIFI matches the recorded APP_NETTYPE, so listeners are not told again and heard
        // holds one WIFI.
        broadcast(TYPE_WIFI, 0);
        broadcast(TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals(Arrays.asList(NETWORK_TYPE_WIFI, NETWORK_TYPE_2G), heard);
        unregisterNetworkListener(listener);
        // Once unregistered, the listener hears nothing, yet APP_NETTYPE still records the new
        // type.
        broadcast(TYPE_WIFI, 0);
        assertEquals(2, heard.size());
        assertEquals(NETWORK_TYPE_WIFI, APP_NETTYPE);
    }

    @Test
    public void initNetTypeRecordsTheTypeSoItIsNotToldAgain() {
        registerNetworkListener(listener);
        setNetwork(TYPE_WIFI, 0, CONNECTED);
        // Records the current type without telling listeners, so the following WIFI broadcast is
        // no change.
        initNetType(app);
        assertEquals(NETWORK_TYPE_WIFI, APP_NETTYPE);
        broadcast(TYPE_WIFI, 0);
        assertTrue(heard.isEmpty());
    }

    @Test
    public void pcConnReceiverTellsNoOne() {
        registerNetworkListener(listener);
        setNetwork(TYPE_WIFI, 0, CONNECTED);
        // A receiver built with REGIST_TYPE_PC_CONN neither tells listeners nor updates
        // APP_NETTYPE.
        new NetWorkChangeReceiver(REGIST_TYPE_PC_CONN).onReceive(app, new Intent(CONNECTIVITY_ACTION));
        assertTrue(heard.isEmpty());
        assertEquals(NETWORK_TYPE_NONE, APP_NETTYPE);
    }
}
