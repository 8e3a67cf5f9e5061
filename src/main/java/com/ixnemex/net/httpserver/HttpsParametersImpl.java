/*
 * Holds one TLS connection's client address and HTTPS configurator; the configurator's configure
 * call may store SSL parameters here, which the SSL socket handler reads back and applies to the
 * socket.
 */
package com.ixnemex.net.httpserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;

import java.net.InetSocketAddress;

import javax.net.ssl.SSLParameters;

/**
 * Paramètres de connexion SSL.
 */
public class HttpsParametersImpl extends HttpsParameters {

    protected InetSocketAddress address;
    protected HttpsConfigurator config;
    /**
     * Null until setSSLParameters runs; if it is still null after configuration, the handler
     * closes the connection.
     */
    protected SSLParameters parameters = null;

    public HttpsParametersImpl(InetSocketAddress addr, HttpsConfigurator conf) {
        address = addr;
        config = conf;
    }

    public InetSocketAddress getClientAddress() {
        return address;
    }

    public HttpsConfigurator getHttpsConfigurator() {
        return config;
    }

    public void setSSLParameters(SSLParameters params) {
        parameters = params;
    }

    public SSLParameters getSSLParameters() {
        return parameters;
    }
}
