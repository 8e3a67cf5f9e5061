package com.ixnemex.net.httpserver;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpPrincipal;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Echange d'une requête HTTP, sur une connexion simple ou sécurisée.
 * Les en-têtes de réponse sont écrits par la requête HTTP associée.
 */
public class HttpExchangeImpl extends HttpsExchange {

    /**
     * Contexte du chemin de la requête, null si aucun contexte ne correspond.
     */
    protected HttpContext context;
    /**
     * Requête HTTP qui écrit les en-têtes de réponse.
     */
    protected HttpRequest request;
    /**
     * Socket associé à la connexion client.
     */
    protected Socket socket;
    /**
     * Méthode, chemin et version de la ligne de requête.
     */
    protected String method;
    protected URI uri;
    protected String protocol;
    /**
     * En-têtes de la requête et de la réponse.
     */
    protected Headers requestHeaders;
    protected final Headers responseHeaders = new Headers();
    /**
     * Corps de la requête et de la réponse.
     */
    protected InputStream input;
    protected OutputStream output;
    /**
     * Code de la réponse, -1 tant qu'elle n'est pas envoyée.
     */
    protected int responseCode = -1;
    /**
     * Attributs propres à l'échange.
     */
    protected final HashMap<String, Object> attributes = new HashMap<String, Object>();

    /**
     * Création de l'échange.
     *
     * @param ctx contexte ou null
     * @param req requête HTTP
     * @param s   connexion client
     */
    public HttpExchangeImpl(HttpContext ctx, HttpRequest req, Socket s) {
        context = ctx;
        request = req;
        socket = s;
    }

    /**
     * Renseigne la méthode, le chemin et la version.
     *
     * @param parts ligne de requête découpée
     * @throws URISyntaxException chemin invalide
     */
    public void setRequestLine(String[] parts) throws URISyntaxException {
        method = parts[0];
        uri = new URI(parts[1]);
        protocol = parts[2];
    }

    public void setRequestHeaders(Headers headers) {
        requestHeaders = headers;
    }

    /**
     * Traitement de l'échange par le traitant du contexte, à travers ses filtres.
     * Sans contexte, la réponse est 404 sans corps.
     */
    public void execute() throws IOException {
        if (context == null) {
            sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
            return;
        }
        List<Filter> filters = context.getFilters();
        if (filters != null && !filters.isEmpty()) {
            new Filter.Chain(filters, context.getHandler()).doFilter(this);
        } else {
            context.getHandler().handle(this);
        }
    }

    public Headers getRequestHeaders() {
        return requestHeaders;
    }

    public Headers getResponseHeaders() {
        return responseHeaders;
    }

    public URI getRequestURI() {
        return uri;
    }

    public String getRequestMethod() {
        return method;
    }

    public HttpContext getHttpContext() {
        return context;
    }

    /**
     * Fermeture des corps de requête et de réponse; la connexion reste ouverte.
     */
    public void close() {
        try {
            input.close();
            output.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream getRequestBody() {
        return input;
    }

    public OutputStream getResponseBody() {
        return output;
    }

    /**
     * Envoi des en-têtes de réponse par la requête HTTP, qui prépare le corps de la réponse.
     */
    public void sendResponseHeaders(int rCode, long responseLength) throws IOException {
        responseCode = rCode;
        request.writeResponseHeaders(rCode, responseHeaders, responseLength);
    }

    public InetSocketAddress getRemoteAddress() {
        return (InetSocketAddress) socket.getRemoteSocketAddress();
    }

    public int getResponseCode() {
        return responseCode;
    }

    public InetSocketAddress getLocalAddress() {
        return (InetSocketAddress) socket.getLocalSocketAddress();
    }

    public String getProtocol() {
        return protocol;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public void setStreams(InputStream i, OutputStream o) {
        if (i != null) {
            input = i;
        }
        if (o != null) {
            output = o;
        }
    }

    /**
     * Pas d'authentification: le contexte n'a pas d'authentificateur.
     */
    public HttpPrincipal getPrincipal() {
        return null;
    }

    public SSLSession getSSLSession() {
        return socket instanceof SSLSocket ? ((SSLSocket) socket).getSession() : null;
    }
}
