/*
 * Declares a hook for each phase of an OkHttp call, from start through DNS, connecting, TLS,
 * request and response headers and bodies, to the end or a failure. Every hook is an empty
 * default, so an implementation overrides only the events it needs. A nested factory supplies the
 * listener for each call.
 */
package metrics;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The events of one OkHttp call, handed on by NetworkQualityEventListener. Every callback does
 * nothing unless overridden.
 */
public interface MetricsListener {

    default void callStart(Call call) {
    }

    default void dnsStart(Call call, String domainName) {
    }

    default void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
    }

    /**
     * inetSocketAddress is the address being tried and proxy is the proxy on that route.
     */
    default void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
    }

    default void secureConnectStart(Call call) {
    }

    default void secureConnectEnd(Call call, Handshake handshake) {
    }

    default void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
    }

    /**
     * Carries the IOException of a failed connect attempt together with the address and proxy that
     * were tried.
     */
    default void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol,
            IOException ioe) {
    }

    default void connectionAcquired(Call call, Connection connection) {
    }

    default void connectionReleased(Call call, Connection connection) {
    }

    default void requestHeadersStart(Call call) {
    }

    default void requestHeadersEnd(Call call, Request request) {
    }

    default void requestBodyStart(Call call) {
    }

    /**
     * byteCount is the number of request body bytes written.
     */
    default void requestBodyEnd(Call call, long byteCount) {
    }

    default void responseHeadersStart(Call call) {
    }

    default void responseHeadersEnd(Call call, Response response) {
    }

    default void responseBodyStart(Call call) {
    }

    /**
     * byteCount is the number of response body bytes read.
     */
    default void responseBodyEnd(Call call, long byteCount) {
    }

    default void callEnd(Call call) {
    }

    /**
     * Receives the IOException that ended the call in place of callEnd.
     */
    default void callFailed(Call call, IOException ioe) {
    }

    /** Makes the listener of one call; null for none. */
    interface MetricsListenerFactory {
        MetricsListener create(Call call);
    }
}
