/*
 * Imitates the TVBus engine as one shared instance whose setters only store values and whose
 * init() just returns 0. start() reports onStart, then onPrepared carrying the URL itself, but
 * only for http or https URLs; run() waits on the instance until quit() clears running.
 */
package com.tvbus.engine;

import android.content.Context;

import org.json.JSONObject;

/**
 * Stand-in for the closed TVBus P2P engine SDK. It joins no P2P channel: an http or https target
 * is reported prepared as itself, so the player reads it directly, and any other scheme gets no
 * prepared. run() blocks until quit(), as the engine's loop does.
 */
public final class TVCore {
    private static final TVCore INSTANCE = new TVCore();

    private int playPort;
    private int servPort;
    private int runningMode;
    private boolean tcpOnly;
    private boolean kcpOnly;
    private String domainSuffix;
    private String authUrl;
    private String username;
    private String password;
    private volatile TVListener listener;
    private boolean running;

    private TVCore() {}

    public static TVCore getInstance() {
        return INSTANCE;
    }

    public int init(Context context) {
        return 0;
    }

    public void setPlayPort(int port) { playPort = port; }

    public void setServPort(int port) { servPort = port; }

    public void setRunningMode(int mode) { runningMode = mode; }

    public void setTCPOnly(boolean value) { tcpOnly = value; }

    public void setKCPOnly(boolean value) { kcpOnly = value; }

    public void setDomainSuffix(String value) { domainSuffix = value; }

    public void setAuthUrl(String value) { authUrl = value; }

    public void setUsername(String value) { username = value; }

    public void setPassword(String value) { password = value; }

    public void setTVListener(TVListener listener) { this.listener = listener; }

    public int run() {
        synchronized (this) {
            running = true;
            while (running) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return 0;
    }

    public void start(String url) {
        TVListener current = listener;
        if (current == null || url == null) return;
        current.onStart(url);
        if (url.startsWith("http://") || url.startsWith("https://")) {
            current.onPrepared("{\"http\":" + JSONObject.quote(url) + "}");
        }
    }

    public void stop() {
        TVListener current = listener;
        if (current != null) current.onStop("{\"stop\":true}");
    }

    public void quit() {
        TVListener current = listener;
        if (current != null) current.onQuit("{\"quit\":true}");
        synchronized (this) {
            running = false;
            notifyAll();
        }
    }
}
