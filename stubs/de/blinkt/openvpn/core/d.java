// Stand-in for the OpenVPN library's connection level, handed to x.d listeners with each state.
package de.blinkt.openvpn.core;

public enum d {
    CONNECTING, CONNECTED, NOT_CONNECTED
}
