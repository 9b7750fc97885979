package com.tvbus.engine;

/**
 * Stand-in for the listener of the closed TVBus P2P engine SDK: the events its engine reports,
 * each with a JSON payload.
 */
public interface TVListener {
    void onInited(String result);

    void onStart(String result);

    void onPrepared(String result);

    void onInfo(String result);

    void onStop(String result);

    void onQuit(String result);
}
