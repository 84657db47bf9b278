// Stand-in for the OpenVPN library's profile (no registry serves that library): its name, its UUID
// and the server that its config's remote line names.
package de.blinkt.openvpn;

import java.io.Serializable;
import java.util.UUID;

public class a implements Serializable {
    /** The profile's name. */
    public String e;
    /** Left null by the app after parsing. */
    public String B, C;
    public String host;
    public int port;
    public String proto;
    private final UUID uuid = UUID.randomUUID();

    public UUID b() {
        return uuid;
    }
}
