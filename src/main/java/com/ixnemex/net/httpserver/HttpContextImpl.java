package com.ixnemex.net.httpserver;

import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implémentation minimale de HttpContext.
 * Le traitant est associé une seule fois au chemin du contexte.
 */
public class HttpContextImpl extends HttpContext {

    /**
     * Chemin commun aux requêtes.
     */
    protected String path;

    /**
     * Traitant de la requête.
     */
    protected HttpHandler handler;

    /**
     * Association à la plateforme.
     */
    protected HttpServer server;

    /**
     * getAttributes returns this map itself, so callers change the context's attributes directly.
     */
    protected final HashMap<String, Object> attributes = new HashMap<String, Object>();

    /**
     * Création du contexte.
     *
     * @param s       Plateforme
     * @param p       Uri minimum
     */
    public HttpContextImpl(HttpServer s, String p) {
        path = p;
        handler = null;
        server = s;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public Authenticator getAuthenticator() {
        return null;
    }

    public java.util.List<Filter> getFilters() {
        // Returns null, not an empty list; callers must check for null.
        return null;
    }

    public HttpHandler getHandler() {
        return handler;
    }

    public String getPath() {
        return path;
    }

    public HttpServer getServer() {
        return server;
    }

    public Authenticator setAuthenticator(Authenticator auth) {
        throw new RuntimeException("not implemented");
    }

    public void setHandler(HttpHandler h) {
        // Only one handler may be set. Setting null leaves the slot open for a later call.
        if (handler != null) {
            throw new IllegalArgumentException("Context handler is already set");
        }
        handler = h;
    }
}
