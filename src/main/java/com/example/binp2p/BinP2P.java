/*
 * Wraps a native library in a Java object: create() gets a native handle, which init, run, quit,
 * getPlayPort and destroy pass back to native methods. That handle is the only shared state, so
 * create must come first, and destroy resets it to zero. Status callbacks log each message and
 * forward it to an optional Listener.
 */
package com.example.binp2p;

import android.util.Log;

public class BinP2P {
    private static final String TAG = "BinP2P";

    static {
        // The static block loads the library when the class is initialized, before any native
        // method can run.
        System.loadLibrary("native");
    }

    /**
     * Each callback has an empty default body, so implementers override only the events they need.
     */
    public interface Listener {
        default void onInited(String msg) {
        }

        default void onPrepared(String msg) {
        }

        default void onStart(String msg) {
        }

        default void onStop(String msg) {
        }

        default void onInfo(String msg) {
        }

        default void onError(String msg) {
        }
    }

  /**
   * Zero marks no native object; that value is what the native methods receive before create or
   * after destroy.
   */
  private long handle = 0;

  private Listener listener;

  public BinP2P() {
  }

  /**
   * The listener may be null; each callback checks for null before forwarding.
   */
  public void setListener(Listener listener) {
    this.listener = listener;
  }

  public void create() {
      this.handle = nativeCreate();
  }

  public int init(
      String configPath,
      String activeString,
      long activeLength,
      long cacheSize,
      int playCacheSize,
      int playerCount
  ) {
      return nativeInit(this.handle, configPath, activeString, activeLength, cacheSize, playCacheSize, playerCount);
  }

  public int run() {
      return nativeRun(this.handle);
  }

  public void quit() {
     nativeQuit(this.handle);
  }

  public void destroy() {
    // The zero check means a second destroy skips the native release.
    if (this.handle != 0) {
      nativeDestroy(this.handle);
      this.handle = 0;
    }
  }

  public int getPlayPort() {
      return nativeGetPlayPort(this.handle);
  }

  void onInited(String msg) {
    Log.d(TAG, "Inited " + msg);
    if (this.listener != null) {
      this.listener.onInited(msg);
    }
  }

  void onPrepared(String msg) {
    Log.d(TAG, "Prepared " + msg);
    if (this.listener != null) {
      this.listener.onPrepared(msg);
    }
  }

  void onStart(String msg) {
    Log.d(TAG, "Start " + msg);
    if (this.listener != null) {
      this.listener.onStart(msg);
    }
  }

  void onStop(String msg) {
    Log.d(TAG, "Stop " + msg);
    if (this.listener != null) {
      this.listener.onStop(msg);
    }
  }

  /**
   * Unlike the other callbacks, info messages are forwarded without logging.
   */
  void onInfo(String msg) {
    if (this.listener != null) {
      this.listener.onInfo(msg);
    }
  }

  void onError(String msg) {
    // Errors are logged at error level, while other events are logged at debug level.
    Log.e(TAG, "Error " + msg);
    if (this.listener != null) {
      this.listener.onError(msg);
    }
  }

  private native long nativeCreate();

  private native int nativeInit(
      long handle,
      String configPath,
      String activeString,
      long activeLength,
      long cacheSize,
      int playCacheSize,
      int playerCount);
  private native int nativeRun(long handle);

  private native void nativeQuit(long handle);

  private native void nativeDestroy(long handle);

  private native int nativeGetPlayPort(long handle);

}
