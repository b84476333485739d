// Stand-in for the shuzilm device-ID SDK (cn.shuzilm.core), a closed third-party SDK.
package cn.shuzilm.core;

/** Receives an id from the SDK. */
public interface Listener {
    void handler(String id);
}
