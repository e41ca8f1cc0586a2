/*
 * Runs a JmDNS browser that is created on a background thread and bound to the phone's Wi-Fi IPv4
 * address. Each resolved service becomes a Device, which is posted to the main thread. start()
 * takes the multicast lock and spawns the creating thread. stop() sets a flag under the object's
 * monitor, so a JmDNS created after stop is closed rather than kept. The found set is only touched
 * on the main thread, so each address:port is reported at most once per scanner.
 */
package belsavo.belsavo;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Browses DNS-SD for the vendor's service type on the Wi-Fi network and hands the device handler
 * each resolved service once, as "address:port", on the main thread. Holds a multicast lock while
 * it scans. stop() may be called more than once.
 */
public class MDNSScanner implements ServiceListener {

    final Context context;
    final Vendor vendor;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    final Set<String> found = new HashSet<>();
    DeviceHandler deviceHandler;
    WifiManager.MulticastLock lock;
    JmDNS jmdns;
    boolean stopped = false;

    public MDNSScanner(Context context, Vendor vendor) {
        this.context = context;
        this.vendor = vendor;
    }

    public void setDeviceHandler(DeviceHandler deviceHandler) {
        this.deviceHandler = deviceHandler;
    }

    public void start() {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        lock = wifi.createMulticastLock("MDNSScanner");
        // Not reference counted, so the single release in stop() frees the lock.
        lock.setReferenceCounted(false);
        lock.acquire();
        // WifiInfo holds the IPv4 address with its first byte lowest.
        final int ip = wifi.getConnectionInfo().getIpAddress();
        // For example, 0x0A00A8C0 unpacks low byte first to 192.168.0.10.
        final byte[] address = {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)};

        // JmDNS opens sockets, which Android refuses on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JmDNS created = JmDNS.create(InetAddress.getByAddress(address));
                    synchronized (MDNSScanner.this) {
                        // If stop() ran while JmDNS was being created, nothing is stored and the
                        // new instance is closed below, outside the lock.
                        if (!stopped) {
                            jmdns = created;
                            // The service type is the vendor name followed directly by "local.",
                            // so that name needs its own trailing dot.
                            created.addServiceListener(vendor.getServiceName() + "local.", MDNSScanner.this);
                            return;
                        }
                    }
                    created.close();
                } catch (IOException e) {
                    Log.d("MDNSScanner", "Unable to scan: " + e);
                }
            }
        }).start();
    }

    public synchronized void stop() {
        stopped = true;
        if (lock != null && lock.isHeld())
            lock.release();
        // Taken and cleared under the lock, so a second stop() finds nothing left to close.
        final JmDNS closing = jmdns;
        jmdns = null;
        if (closing != null) {
            // Closing also uses the network, so it runs on its own thread rather than on the
            // caller's.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        closing.close();
                    } catch (IOException e) {
                        Log.d("MDNSScanner", "Unable to close: " + e);
                    }
                }
            }).start();
        }
    }

    @Override
    public void serviceAdded(ServiceEvent event) {
        // Only the name is known here; asking for the info leads JmDNS to call serviceResolved
        // once the record resolves.
        event.getDNS().requestServiceInfo(event.getType(), event.getName());
    }

    @Override
    public void serviceRemoved(ServiceEvent event) { }

    @Override
    public void serviceResolved(ServiceEvent event) {
        ServiceInfo info = event.getInfo();
        // A service with only IPv6 addresses is skipped; otherwise the first IPv4 address is used.
        if (info.getInet4Addresses().length == 0)
            return;
        final Device device = new Device(info.getInet4Addresses()[0].getHostAddress() + ":" + info.getPort());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked on the main thread, so results still queued when stop() runs are
                // dropped.
                if (!stopped && found.add(device.host))
                    deviceHandler.handle(device);
            }
        });
    }
}
