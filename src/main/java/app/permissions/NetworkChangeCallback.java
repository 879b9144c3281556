package app.permissions;

import android.net.ConnectivityManager;
import android.net.Network;

import ir.rennoza.crm.LiveService;

/**
 * Network callback chosen by kind; kind 1 belongs to LiveService: when another network becomes the
 * default one, or the one serving the stream is lost, the stream reconnects at once.
 */
public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final int kind;
    public final Object target;

    public NetworkChangeCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onAvailable(Network network) {
        LiveService service = (LiveService) this.target;
        Network current = service.getActiveNetwork();
        // The first callback reports the network already in use; only a change reconnects.
        if (current != null && !current.equals(network)) {
            service.wakeReconnect();
            service.closeConnection();
        }
    }

    @Override
    public void onLost(Network network) {
        LiveService service = (LiveService) this.target;
        if (network.equals(service.getActiveNetwork())) {
            service.closeConnection();
        }
    }
}
