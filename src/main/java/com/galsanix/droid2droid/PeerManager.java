package com.galsanix.droid2droid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class PeerManager {
    Map<String, Peer> peers;

    Object serviceInterfaceLoading = new Object();
    PeerServiceInterface serviceInterface;

    Map<String, Vector<RegisteredListener>> listeners;
    Context context;

    boolean upgradeRequired;
    boolean upgradeAvailable;
    int latestVersionAvailable;

    public PeerManager(Context c) {
        context = c;
        peers = new Hashtable<String, Peer>();
        listeners = new Hashtable<String, Vector<RegisteredListener>>();

        startupService();
        checkVersions();
    }

    public void startupService() {
        Intent i = new Intent(context, PeerService.class);
        // Starting the service before binding keeps it running after this manager unbinds in
        // close().
        context.startService(i);

        Intent intent = new Intent(PeerServiceInterface.class.getName());
        intent.setClass(context, PeerService.class);
        // BIND_AUTO_CREATE makes binding also create the service if it is not running; the
        // connection arrives later through serviceConnection.
        boolean r = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        Log.d("D2D", "bindService " + r);
    }

    Object upgradeLock = new Object();

    public void checkVersions() {
        // The three version fields are read under upgradeLock so a handler set concurrently sees
        // either none or all of them.
        waitForServiceInterface(new Runnable(){
            public void run() {
                try {
                    synchronized (upgradeLock) {
                        upgradeRequired = serviceInterface.isUpgradeRequired();
                        upgradeAvailable = serviceInterface.isUpgradeAvailable();
                        latestVersionAvailable = serviceInterface.getLatestVersionAvailable();

                        if (upgradeHandler != null)
                            notifyUpgradeHandler();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    UpgradeHandler upgradeHandler;

    interface UpgradeHandler {
        public void handleUpgradeRequired(int latestVersion);
        public void handleUpgradeAvailable(int latestVersion);
        public void handleUnavailable();
    }

    public void setUpgradeHandler(UpgradeHandler handler) {
        synchronized (upgradeLock) {
            upgradeHandler = handler;
            // A handler set after the versions were read is told at once; one set before is told
            // when checkVersions finishes.
            notifyUpgradeHandler();
        }
    }

    /**
     * Callers hold upgradeLock and must ensure upgradeHandler is non-null. If neither flag is set,
     * no callback fires; handleUnavailable only means an upgrade is required but none is offered.
     */
    void notifyUpgradeHandler() {
        if (upgradeRequired)
            if (upgradeAvailable)
                upgradeHandler.handleUpgradeRequired(latestVersionAvailable);
            else
                upgradeHandler.handleUnavailable();
        else
            if (upgradeAvailable)
                upgradeHandler.handleUpgradeAvailable(latestVersionAvailable);
    }

    ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder si) {
            Log.d("D2D", "Activity: onServiceConnected");
            // The binder is wrapped as a PeerServiceInterface proxy before any queued work runs
            // against it.
            setupServiceInterface(PeerServiceInterface.Stub.asInterface(si));
        }
        public void onServiceDisconnected(ComponentName name) {
            Log.d("D2D", "Activity: onServiceDisconnected");
        }
    };

    void setupServiceInterface(PeerServiceInterface si)
    {
        Log.d("D2D", "PeerManager.setupServiceInterface");
        serviceInterface = si;
        synchronized (serviceInterfaceLoading) {
            // Waiting threads block on this lock object itself, so it is notified before being
            // dropped; nulling the field first makes later calls run their work at once instead of
            // waiting.
            Object old = serviceInterfaceLoading;
            serviceInterfaceLoading = null;
            old.notifyAll();
        }
    }

    // Runs immediately once the service is bound, otherwise on a thread that waits for the binding.
    void waitForServiceInterface(final Runnable runnable) {
        if (serviceInterfaceLoading == null) {
            runnable.run();
            return;
        }
        new Thread() {
            public void run() {
                Log.d("D2D", "waitForServiceInterface pre sync");

                // Re-checked on the new thread because the binding may have finished after the
                // first check; the lock is read once, as synchronizing on a null field would throw.
                Object loading = serviceInterfaceLoading;
                if (loading == null) {
                    runnable.run();
                    return;
                }

                synchronized (loading) {
                    Log.d("D2D", "waitForServiceInterface inside sync");
                    try {
                        // The field is nulled under this lock, so a binding that finished after the
                        // read above is not waited for.
                        while (serviceInterfaceLoading != null)
                            loading.wait();
                        Log.d("D2D", "waitForServiceInterface post wait");
                        runnable.run();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    class RegisteredListener {
        public RegisteredListener(String m, PeerMessageListener.Stub l) {
            listener = l;
            messageType = m;
        }
        public PeerMessageListener.Stub listener;
        public String messageType;
    }

    public void listenForMessage(final String newMessageType, final PeerMessageListener.Stub listener) {
        waitForServiceInterface(new Runnable() {
            public void run() {
                try {
                    // The listener is recorded locally only after the remote registration
                    // succeeds, so close() removes only listeners the service accepted.
                    serviceInterface.registerMessageListener(newMessageType, listener);

                    RegisteredListener rl = new RegisteredListener(newMessageType, listener);
                    // One vector is kept per message type and created on first use; registering
                    // the same listener twice adds it twice.
                    if (!listeners.containsKey(newMessageType))
                        listeners.put(newMessageType, new Vector<RegisteredListener>());

                    Vector<RegisteredListener> listenersForType = listeners.get(newMessageType);
                    listenersForType.add(rl);

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void close() {
        try {
            Log.d("D2D", "PeerManager.close");
            // If the service never connected, nothing was registered and only the unbind is done.
            if (serviceInterface != null) {
                for (Vector<RegisteredListener> ll : listeners.values()) {
                    for (RegisteredListener rl : ll) {
                        // A RemoteException here stops removal of the rest and also skips
                        // unbindService below.
                        serviceInterface.removeMessageListener(rl.messageType, rl.listener);
                    }
                }
                Log.d("D2D", "PeerManager.close: removed message listener");
            }
            context.unbindService(serviceConnection);
            Log.d("D2D", "PeerManager.close: unbound service");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void sendMessage(final Peer peer, final String text) {
        Log.d("D2D", "sendMessage pre wait: " + text + ", peer: " + peer);
        waitForServiceInterface(new Runnable() {
            public void run() {
                Log.d("D2D", "sendMessage post wait: " + text);
                try {
                    // A peer reachable over UDP is sent to over UDP, any other over TCP, matching
                    // pingPeer.
                    if (peer.onUdp)
                        serviceInterface.sendMessage(peer.phoneNumber, text, PeerService.UDP_CHANNEL);
                    else
                        serviceInterface.sendMessage(peer.phoneNumber, text, PeerService.TCP_CHANNEL);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    interface DiscoverSelfNumberCallback {
        public void callback(String phoneNumber);
    }

    interface FindPeersCallback {
        public void callback(Map<String, Peer> peers);
    }

    public void pingPeer(final Peer peer) {
        waitForServiceInterface(new Runnable() {
            public void run() {
                int channel;
                if (peer.onUdp)
                    channel = PeerService.UDP_CHANNEL;
                else
                    channel = PeerService.TCP_CHANNEL;

                try {
                    // The service returns the round-trip value, which is stored on the peer; -1
                    // marks a failed ping.
                    peer.pingTime = serviceInterface.pingPeer(peer.phoneNumber, channel);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    peer.pingTime = -1;
                }
            }
        });
    }

    public void discoverSelfNumber(final DiscoverSelfNumberCallback callback) {
        waitForServiceInterface(new Runnable() {
            public void run() {
                try {
                    callback.callback(serviceInterface.discoverSelfNumber());
                } catch (RemoteException e) {
                    e.printStackTrace();
                    callback.callback(null);
                }
            }
        });
    }

    public void findPeers(final FindPeersCallback callback) {
        waitForServiceInterface(new Runnable() {
            public void run() {
                try {
                    // The shared peers map is replaced, not merged, with the service's result.
                    peers = serviceInterface.findPeers();
                } catch (RemoteException e) {
                    e.printStackTrace();
                    peers = null;
                }
                // The callback is always invoked, receiving null when the remote call failed.
                callback.callback(peers);
            }
        });
    }
}
