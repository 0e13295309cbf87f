/*
 * Reports network availability from the JVM's interface list, needing no Android service. An
 * interface that is up shows a link, not that any server can be reached.
 */
package com.velsatro.laguminang.andrarespatimp3;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Whether a network is up, asked without a Context: true when any interface other than the
 * loopback is up.
 */
public final class ConnectivityChecker {
    private ConnectivityChecker() { }

    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when there are no interfaces, so null is
            // treated as none.
            while ((interfaces != null) && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // Failing to read the interfaces counts as no network.
            return false;
        }
        return false;
    }
}
