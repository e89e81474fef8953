package com.dorviria.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;

import com.dorviria.proxy.ProxyContextHolder;

import java.net.InetAddress;

public class NetworkHelper {

    /**
     * The DNS servers of the active network, comma-joined. Never throws: "" when there is no
     * context, no active network or no link properties.
     */
    public static String getDNS() {
        StringBuilder servers = new StringBuilder();
        try {
            // A null context or a null active network ends up in the catch below.
            ConnectivityManager manager = (ConnectivityManager) ProxyContextHolder.sContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            LinkProperties properties = manager.getLinkProperties(manager.getActiveNetwork());
            for (InetAddress address : properties.getDnsServers()) {
                if (servers.length() > 0) {
                    servers.append(',');
                }
                servers.append(address.getHostAddress());
            }
        } catch (Exception e) {
            return "";
        }
        return servers.toString();
    }
}
