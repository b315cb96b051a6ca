/*
 * Sorts the device's active connection into one of the class's network-type codes and keeps the
 * last app-wide result in a static field. A receiver built for app registration works out the type
 * on each broadcast. Only when the type differs from the stored value does it update that value
 * and call each registered listener with the new code. initNetType sets the stored value without
 * notifying, so later broadcasts notify only on a real change. The listener list and the stored
 * type are static and shared by every receiver instance.
 */
package com.ixvotec.kinfoc.report.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.ArrayList;

public class NetWorkChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "ConnectionChangedReceiver";

    // 网络类型
    public static final int NETWORK_TYPE_UNKNOWN = 0x00;
    public static final int NETWORK_TYPE_2G = 0x01;
    public static final int NETWORK_TYPE_3G = 0x02;
    public static final int NETWORK_TYPE_WIFI = 0x03;
    public static final int NETWORK_TYPE_NONE = 0x04;

    public static final int REGIST_TYPE_APP = 0;
    public static final int REGIST_TYPE_PC_CONN = 1;

    /**
     * Only REGIST_TYPE_APP receivers pass changes on; a REGIST_TYPE_PC_CONN receiver computes the
     * type and discards it.
     */
    private int registType = REGIST_TYPE_APP;

    public interface NetworkListener {
        void NetworkChangeNotify(int newType);
    }

    /**
     * A listener already in the list (by equals) is not added twice.
     */
    private static ArrayList<NetworkListener> networkListeners = new ArrayList<NetworkListener>();
    public static int APP_NETTYPE = NETWORK_TYPE_NONE;
    private static int SERVICE_NETTYPE = NETWORK_TYPE_NONE;

    public static void registerNetworkListener(NetworkListener listener) {
        if (!networkListeners.contains(listener)) {
            networkListeners.add(listener);
        }
    }

    public static void unregisterNetworkListener(NetworkListener listener) {
        if (networkListeners.contains(listener)) {
            networkListeners.remove(listener);
        }
    }

    public static void initNetType(Context context) {
        int newType = getNetworkState(context.getApplicationContext());
        if (newType != APP_NETTYPE) {
            APP_NETTYPE = newType;
        }
    }

    private static void notifyNetWrokChange(int newType) {
        // For example, if the stored type is WIFI and 3G arrives, the stored value becomes 0x02
        // and each listener gets 0x02; a repeated 3G broadcast calls none.
        if (newType != APP_NETTYPE) {
            APP_NETTYPE = newType;
            for (NetworkListener listener : networkListeners) {
                listener.NetworkChangeNotify(newType);
            }
        }
    }

    public NetWorkChangeReceiver() {
        super();
        registType = REGIST_TYPE_APP;
    }

    /**
     * Any value other than the two constants is ignored, leaving the default REGIST_TYPE_APP.
     */
    public NetWorkChangeReceiver(int type) {
        super();
        if(type == REGIST_TYPE_APP || REGIST_TYPE_PC_CONN == type){
            registType = type;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
            // Any exception, including one thrown by a listener, is swallowed; the stored type was
            // already updated, so listeners after a throwing one miss that change.
            try {
                int newType = getNetworkState(context);
                if(registType==REGIST_TYPE_APP){
                    notifyNetWrokChange(newType);
                }
            } catch (Exception e) {
            }
    }

    /**
     * Only EDGE, GPRS and 1xRTT count as 2G; getNetworkState treats every other mobile subtype as
     * 3G.
     */
    public static boolean isMobile2G(int subType) {
       return (subType == TelephonyManager.NETWORK_TYPE_EDGE
               || subType == TelephonyManager.NETWORK_TYPE_GPRS
               || subType == TelephonyManager.NETWORK_TYPE_1xRTT);
   }

    // 得到网络类型
    public static int getNetworkState(Context context) {
        if (context == null) {
            return NETWORK_TYPE_UNKNOWN;
        }
        // Stays UNKNOWN if the service lookup throws; a null context also gives UNKNOWN, while no
        // connected network gives NONE.
        int netType = NETWORK_TYPE_UNKNOWN;
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    // Queries the active network a second time; if that query no longer sees
                    // connected Wi-Fi, the result is NONE.
                    netType = isWiFiActive(context) ? NETWORK_TYPE_WIFI :
                        NETWORK_TYPE_NONE;
                } else {
                    int subType = info.getSubtype();
                    netType =  isMobile2G(subType) ? NETWORK_TYPE_2G : NETWORK_TYPE_3G;
                }
            } else {
                netType = NETWORK_TYPE_NONE;
            }
        } catch (Exception e) {
            return netType;
        }
        return netType;
    }

    /**
     * Returns true only when the active network is connected and is Wi-Fi; a null context or any
     * exception gives false.
     */
    public static boolean isWiFiActive(Context inContext) {
        if (inContext == null) {
            return false;
        }

        boolean bReturn = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) inContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    bReturn = true;
                }
            } else {
                bReturn = false;
            }
        } catch (Exception e) {
            return bReturn;
        }
        return bReturn;
    }
}
