// Stand-in for the OpenVPN library's status: what OpenVPNService reports reaches every listener.
package de.blinkt.openvpn.core;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Adding a listener here only registers it, unlike the library, which at once sends it the last
 * state and byte count.
 */
public class x {
    public interface a {
        void a(long in, long out, long diffIn, long diffOut);
    }

    public interface d {
        void a(String state, String message, int resid, de.blinkt.openvpn.core.d level);

        void a(String uuid);
    }

    private static final Set<a> byteListeners = new CopyOnWriteArraySet<>();
    private static final Set<d> stateListeners = new CopyOnWriteArraySet<>();

    public static void a(a listener) {
        byteListeners.add(listener);
    }

    public static void a(d listener) {
        stateListeners.add(listener);
    }

    public static void b(a listener) {
        byteListeners.remove(listener);
    }

    public static void b(d listener) {
        stateListeners.remove(listener);
    }

    public static void state(String state, de.blinkt.openvpn.core.d level) {
        for (d listener : stateListeners)
            listener.a(state, "", 0, level);
    }

    public static void bytes(long in, long out, long diffIn, long diffOut) {
        for (a listener : byteListeners)
            listener.a(in, out, diffIn, diffOut);
    }
}
