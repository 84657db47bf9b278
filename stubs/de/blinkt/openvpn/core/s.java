// Stand-in for the OpenVPN library's profile manager: keeps the profiles by UUID and saves them in
// the app's files, so that a later start and the widget find them.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.a;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;

/**
 * Every profile is saved in one serialized map file, read only on first use, unlike the library,
 * which keeps one file per profile and lists their UUIDs in shared preferences.
 */
public class s {
    private static s instance;
    private final LinkedHashMap<String, a> profiles;

    private s(LinkedHashMap<String, a> profiles) {
        this.profiles = profiles;
    }

    @SuppressWarnings("unchecked")
    public static synchronized s a(Context context) {
        if (instance == null) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file(context)))) {
                instance = new s((LinkedHashMap<String, a>) in.readObject());
            } catch (IOException | ClassNotFoundException e) {
                instance = new s(new LinkedHashMap<>());
            }
        }
        return instance;
    }

    private static File file(Context context) {
        return new File(context.getFilesDir(), "vpn-profiles");
    }

    /** Marks the VPN as disconnected: the service stops its tunnel. */
    public static void b(Context context) {
        context.stopService(new Intent(context, OpenVPNService.class));
    }

    public synchronized a a(String name) {
        for (a profile : profiles.values())
            if (name.equals(profile.e))
                return profile;
        return null;
    }

    public synchronized a byUuid(String uuid) {
        return profiles.get(uuid);
    }

    public synchronized void a(a profile) {
        profiles.put(profile.b().toString(), profile);
    }

    public void d(Context context, a profile) {
        a(profile);
        e(context);
    }

    public synchronized void e(Context context) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(context)))) {
            out.writeObject(profiles);
        } catch (IOException e) {
            throw new IllegalStateException("profiles not saved", e);
        }
    }

    public void e(Context context, a profile) {
        synchronized (this) {
            profiles.remove(profile.b().toString());
        }
        e(context);
    }
}
