// Stand-in for the OpenVPN library's VPN service. The tunnel is a device and is not rebuilt: this
// service opens a TCP connection to the profile's remote host and port and reports CONNECTING,
// then CONNECTED once it is open, the bytes that it receives as byte counts, and DISCONNECTED when
// it fails, ends or is stopped.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.a;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;

public class OpenVPNService extends Service {
    private Socket socket;
    private final IBinder binder = new f.a() {
        @Override
        public void b(boolean replaceConnection) {
            stopTunnel();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final a profile = intent == null ? null : s.a(this).byUuid(intent.getStringExtra(LaunchVPN.EXTRA_KEY));
        if (profile != null) {
            stopTunnel();
            final Socket tunnel = new Socket();
            synchronized (this) {
                socket = tunnel;
            }
            new Thread(() -> run(tunnel, profile)).start();
        }
        return START_NOT_STICKY;
    }

    private void run(Socket tunnel, a profile) {
        x.state("CONNECTING", d.CONNECTING);
        try (Socket open = tunnel) {
            open.connect(new InetSocketAddress(profile.host, profile.port), 10000);
            x.state("CONNECTED", d.CONNECTED);
            InputStream in = open.getInputStream();
            byte[] buffer = new byte[8192];
            long total = 0;
            for (int n; (n = in.read(buffer)) > 0; ) {
                total += n;
                x.bytes(total, 0, n, 0);
            }
        } catch (IOException | IllegalArgumentException e) {
            // refused, unreachable, no remote in the profile, or closed by stopTunnel
        }
        x.state("DISCONNECTED", d.NOT_CONNECTED);
    }

    private synchronized void stopTunnel() {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void onDestroy() {
        stopTunnel();
        super.onDestroy();
    }

    /** Formats a byte count, per second in bits when bitsPerSecond is set. */
    public static String a(long bytes, boolean bitsPerSecond, Resources resources) {
        String[] units = bitsPerSecond ? new String[]{"bit/s", "kbit/s", "Mbit/s", "Gbit/s"}
                : new String[]{"B", "kB", "MB", "GB"};
        double value = bitsPerSecond ? bytes * 8.0 : bytes;
        int unit = 0;
        while (value >= 1000 && unit < units.length - 1) {
            value /= 1000;
            unit++;
        }
        return String.format(Locale.ROOT, unit == 0 ? "%.0f %s" : "%.1f %s", value, units[unit]);
    }
}
