// Stand-in for the OpenVPN library's service binder interface. Only a binder of this process is
// understood: f.a.a gives null for any other.
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface f extends IInterface {
    /** Stops the VPN. */
    void b(boolean replaceConnection) throws RemoteException;

    abstract class a extends Binder implements f {
        private static final String DESCRIPTOR = "de.blinkt.openvpn.core.f";

        public a() {
            attachInterface(this, DESCRIPTOR);
        }

        public static f a(IBinder binder) {
            return binder == null ? null : (f) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
