/*
 * Runs a TCP listener on a fixed port as a bearer and reports state changes and errors to one
 * subscribed listener. Every control method must run on the main looper thread and throws a
 * RuntimeException otherwise. start binds a reusable server socket and hands it to a new IOThread,
 * and stop closes that thread and drops it. When onUpdate sees the state become DISCONNECTED, it
 * posts a restart that stops the bearer and then posts a fresh start, which rebinds the port.
 */
package com.dalvavan.microserver.lwipdriver;

import android.os.Handler;
import android.os.Looper;

import com.dalvavan.microserver.MicroServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

public class WiFiBearer implements IBearer {
    /**
     * Bound to the main looper. Its thread is the only one the control methods accept, and posted
     * restarts and starts run there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private IBearerListener listener;
    private IOThread ioThread;
    private State state = State.DISCONNECTED;
    /**
     * Starts as true so the first start call goes ahead. It keeps start and stop from acting twice
     * in a row.
     */
    private boolean stopped = true;
    private final int port;
    private final int priority;

    public WiFiBearer(int port, int priority) {
        this.port = port;
        this.priority = priority;
    }

    private IServerSocket createServerSocket() throws IOException {
        ServerSocket serverSocket = new ServerSocket();
        // Reuse is set before bind so that a restart can bind the same port again.
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(port));
        return new ServerSocketWrapper(serverSocket);
    }

    private boolean isOnHandlerThread() {
        return Thread.currentThread() == handler.getLooper().getThread();
    }

    private void restart() {
        stop();
        // start runs in a later main-looper turn, after stop has set stopped and cleared ioThread,
        // so start's guard lets it proceed.
        handler.post(this::start);
    }

    @Override
    public void disable() {
        MicroServer.Logger.v("WiFiBearer", "disable");
        if (!isOnHandlerThread()) {
            throw new RuntimeException("Invalid thread");
        }
        if (ioThread != null) {
            ioThread.disable();
        }
    }

    @Override
    public void enable() {
        MicroServer.Logger.v("WiFiBearer", "enable");
        if (!isOnHandlerThread()) {
            throw new RuntimeException("Invalid thread");
        }
        if (ioThread != null) {
            ioThread.enable();
        }
    }

    @Override
    public Map getConnectInfo() {
        // Returns null unless connected; otherwise it returns a fresh map holding only the type
        // entry.
        if (getState() != State.CONNECTED) {
            return null;
        }
        Map map = new HashMap();
        map.put("type", "WiFi");
        return map;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public void onError(String tag, int type, String message) {
        if (!isOnHandlerThread()) {
            throw new RuntimeException("Invalid thread");
        }
        if (listener == null) {
            return;
        }
        // The caller's type is replaced based on the bearer state: 23 while listening or
        // disconnected and 21 while connected. Any other state keeps the caller's type.
        switch (state) {
            case LISTENING:
            case DISCONNECTED:
                type = 23;
                break;

            case CONNECTED:
                type = 21;
                break;

            default:
                break;
        }
        listener.onError(this, type, message);
    }

    @Override
    public void onUpdate(String tag, State state) {
        if (!isOnHandlerThread()) {
            throw new RuntimeException("Invalid thread");
        }
        // The listener call and the restart happen only on a real change, so repeated DISCONNECTED
        // updates trigger a single restart.
        boolean isStateChanged = (this.state != state);
        this.state = state;
        if (isStateChanged) {
            if (listener != null) {
                listener.onUpdate(this, state);
            }
            if (this.state == State.DISCONNECTED) {
                handler.post(this::restart);
            }
        }
    }

    @Override
    public void start() {
        MicroServer.Logger.v("WiFiBearer", "stop");
        if (!isOnHandlerThread()) {
            throw new RuntimeException("Invalid thread");
        }
        if (!stopped) {
            MicroServer.Logger.d("WiFiBearer", "already started");
            return;
        }

        // Set before the socket is created, so after a bind failure the bearer still counts as
        // started. Further start calls are ignored until stop runs.
        stopped = false;

        try {
            ioThread = new IOThread(this, createServerSocket(), "IOR:WiFi");
            ioThread.start();
        } catch (IOException e) {
            // A bind failure is reported with type 23, and no IOThread exists afterwards.
            if (listener != null) {
                listener.onError(this, 23, e.getMessage());
            }
        }
    }

    @Override
    public void stop() {
        MicroServer.Logger.v("WiFiBearer", "stop");
        if (!isOnHandlerThread()) {
            throw new RuntimeException("Invalid thread");
        }
        if (stopped) {
            MicroServer.Logger.d("WiFiBearer", "Already stopped.");
            return;
        }
        stopped = true;
        if (ioThread != null) {
            ioThread.close();
            ioThread = null;
        }
    }

    @Override
    public void subscribe(IBearerListener listener) {
        // Holds a single listener. A new subscription replaces the old one, and null turns
        // reporting off.
        this.listener = listener;
    }
}
