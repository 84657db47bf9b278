// Stand-in for the OpenVPN library's config parser: reads an OpenVPN client config and keeps the
// server of its first "remote host [port [proto]]" line in the profile.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.a;

import java.io.BufferedReader;
import java.io.IOException;

public class b {
    private final a profile = new a();

    public void a(BufferedReader reader) throws IOException {
        profile.port = 1194;
        profile.proto = "udp";
        String line;
        while ((line = reader.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("proto") && words.length > 1)
                profile.proto = words[1];
            if (words[0].equals("remote") && words.length > 1 && profile.host == null) {
                profile.host = words[1];
                if (words.length > 2)
                    profile.port = Integer.parseInt(words[2]);
                if (words.length > 3)
                    profile.proto = words[3];
            }
        }
    }

    public a a() {
        return profile;
    }
}
