// Stand-in for the OpenVPN library's launcher activity: finds the profile named by its UUID extra
// and starts OpenVPNService with it. A device asks the user to allow the VPN here; a stand-in
// has no such dialog.
package de.blinkt.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.s;

public class LaunchVPN extends Activity {
    public static final String EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uuid = getIntent().getStringExtra(EXTRA_KEY);
        if (s.a(this).byUuid(uuid) != null)
            startService(new Intent(this, OpenVPNService.class).putExtra(EXTRA_KEY, uuid));
        finish();
    }
}
