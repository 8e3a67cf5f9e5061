package com.ixnemex.net.httpserver;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Traitement des requêtes HTTP, sur une connexion simple ou sécurisée.
 */
public class HttpServerImpl extends HttpsServer {

    /**
     * Délai avant d'interrompre la réception du prochain entête de requête.
     */
    int myFirstTransTimeout = 10 * 60 * 1000;
    /**
     * Délai entre deux requêtes d'une connexion persistante.
     */
    int myNextTransTimeout = 60 * 60 * 1000;
    /**
     * Délai maximum pour la réception et l'envoi d'un corps de requête ou de réponse.
     */
    int myBodyTransTimeout = 5 * 60 * 1000;
    /**
     * Longueur maximale du corps de la requête,
     */
    long myRequestBodyMaxSize = HttpRequest.theMaxRequestBodyLength;

    /**
     * Gestionnaire de socket de connexion.
     */
    SocketServer server;
    /**
     * Configuration du lien sécurisé.
     */
    protected HttpsConfigurator config;
    /**
     * Collecteur de traces.
     */
    Logger logger;
    /**
     * Nom du serveur utilisé pour les traces.
     */
    String name;

    /**
     * Correspondance arborescence de l'url-contextes.
     */
    private final HashMap<String, HttpContext> ctxmap = new HashMap<String, HttpContext>();

    private static final String PATH_IS_NULL = "Context path is null";

    /**
     * Création du serveur avec le nom par défaut.
     */
    public HttpServerImpl() {
        this(new SocketServer("HttpServer"));
    }

    public HttpServerImpl(String name) {
        this(new SocketServer(name));
    }

    public HttpServerImpl(SocketServer srv) {
        server = srv;
        server.setSocketHandler(new SocketHandlerImpl());
        logger = Logger.getLogger(getClass().getName());
        name = srv.name;
    }

    public static class SSL extends HttpServerImpl {

        public SSL(int clientTimeout, int maxConnections, long clientRequestSize) {
            this(new SocketServer.SSL("HttpsServer"), maxConnections, clientTimeout, clientRequestSize);
        }

        public SSL(String name) {
            // Defaults: 2000 connections, 60 minutes between requests, 100000-byte bodies.
            this(new SocketServer.SSL(name), 2000, 60, 100000);
        }

        /**
         * The implicit super() first builds a plain SocketServer and handler; every field it set
         * is replaced here.
         */
        public SSL(SocketServer.SSL srv, int maxConnections, int clientTimeoutInMinutes, long clientRequestSize) {
            server = srv;
            server.setMaxAllowedConnections(maxConnections);
            server.setSocketHandler(new HttpServerImpl.SslSocketHandler());
            logger = Logger.getLogger(getClass().getName());
            name = srv.name;
            myRequestBodyMaxSize = clientRequestSize;
            // Minutes to milliseconds, e.g. 30 gives 1,800,000. Under one minute is ignored and 60
            // minutes remain.
            setNextTransTimeout(clientTimeoutInMinutes * 60 * 1000);
        }
    }

    /**
     * Préparation du lien de communication.
     */
    public void bind(InetSocketAddress addr, int backlog) throws IOException {
        server.bind(addr, backlog);
        // The bound address is added to the log name.
        name += "-" + addr;
    }

    /**
     * Création d'un contexte de lecture.
     *
     * @param path Chemin partagé
     * @return Context
     */
    public HttpContext createContext(String path) {
        if (path == null) {
            throw new NullPointerException(PATH_IS_NULL);
        }
        // Only exact duplicates are rejected; "/a" and "/a/" are distinct contexts.
        if (ctxmap.containsKey(path)) {
            throw new IllegalArgumentException("A context already exists for the path " + path);
        }

        HttpContextImpl ctx = new HttpContextImpl(this, path);
        ctxmap.put(path, ctx);
        return ctx;
    }

    /**
     * Création d'un contexte de lecture.
     *
     * @param path    Chemin partagé
     * @param handler Traitant
     * @return Context
     */
    public HttpContext createContext(String path, HttpHandler handler) {
        if (handler == null) {
            throw new NullPointerException(PATH_IS_NULL);
        }
        HttpContext ctx = createContext(path);
        ctx.setHandler(handler);
        return ctx;
    }

    /**
     * Addresse du serveur.
     *
     * @return Addresse
     */
    public InetSocketAddress getAddress() {
        return server.getAddress();
    }

    /**
     * Gestionnaire des requêtes.
     *
     * @return Executor
     */
    public Executor getExecutor() {
        return server.getExecutor();
    }

    /**
     * Suppression du contexte passé par son Uri.
     *
     * @param path Selecteur
     */
    public void removeContext(String path) {
        if (path == null) {
            throw new NullPointerException(PATH_IS_NULL);
        }
        if (!ctxmap.containsKey(path)) {
            throw new IllegalArgumentException("No handler for the path " + path);
        }
        ctxmap.remove(path);
    }

    /**
     * Suppression d'un contexte.
     *
     * @param context Contexte
     */
    public void removeContext(HttpContext context) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }
        // An unregistered path is removed silently, unlike removeContext(String).
        ctxmap.remove(context.getPath());
    }

    /**
     * Traitant des messages une fois connexion établie.
     *
     * @param executor Executor
     */
    public void setExecutor(Executor executor) {
        server.setExecutor(executor);
    }

    /**
     * Lancement du serveur.
     */
    public void start() {
        server.start();
    }

    /**
     * Arrêt du serveur.
     *
     * @param delay Délai
     */
    public void stop(int delay) {
        server.stop(delay);
    }

    /**
     * Configuration ou null.
     *
     * @return Configuration HTTPS ou null
     */
    public HttpsConfigurator getHttpsConfigurator() {
        return config;
    }

    /**
     * Définit la configuration pour le serveur.
     *
     * @param cfg Configureur.
     */
    public void setHttpsConfigurator(HttpsConfigurator cfg) {
        if (cfg == null) {
            throw new NullPointerException("config is null");
        }
        config = cfg;
        // The SSL context is pushed at once; config is also read again for each connection.
        server.setSSLContext(config.getSSLContext());
    }

    /**
     * Recherche du contexte au plus long préfixe du chemin de la requête.
     *
     * @param path Chemin de la requête
     * @return Contexte ou null
     */
    public HttpContext findContext(String path) {
        // Longest prefix by plain string match: "/app" also matches "/apple". Two different keys
        // of the same length cannot both be prefixes of one path, so the HashMap order does not
        // change the result.
        Iterator<String> it = ctxmap.keySet().iterator();
        int matchLength = 0;
        HttpContext ctx = null;
        while (it.hasNext()) {
            String key = it.next();
            if (path.startsWith(key)) {
                int l = key.length();
                if (l > matchLength) {
                    matchLength = l;
                    ctx = ctxmap.get(key);
                }
            }
        }
        return ctx;
    }

    public int getBodyTransTimeout() {
        return myBodyTransTimeout;
    }

    public void setBodyTransTimeout(int timeout) {
        myBodyTransTimeout = timeout;
    }

    public int getFirstTransTimeout() {
        return myFirstTransTimeout;
    }

    public void setFirstTransTimeout(int timeout) {
        myFirstTransTimeout = timeout;
    }

    public int getNextTransTimeout() {
        return myNextTransTimeout;
    }

    public void setNextTransTimeout(int timeoutInMilliseconds) {
        // Values under 60000 ms are ignored and leave the previous timeout.
        if (timeoutInMilliseconds >= 60 * 1000) {
            myNextTransTimeout = timeoutInMilliseconds;
        }
    }

    class SocketHandlerImpl implements SocketHandler {

        public void serviceSocket(Socket socket) {
            try {
                HttpRequest handler = new HttpRequest(HttpServerImpl.this, socket);
                // The first request waits myFirstTransTimeout; every later request on the
                // connection waits getNextTransTimeout().
                handler.setTimeouts(myFirstTransTimeout, myBodyTransTimeout);
                handler.setMaxRequestBodyLength(myRequestBodyMaxSize);

                boolean trymore = true;
                while (trymore) {
                    trymore = handler.execute();
                    handler.setTimeouts(getNextTransTimeout(), getBodyTransTimeout());
                }

            } catch (Exception e) {
                logger.log(Level.SEVERE, name + " Request handler failed", e);
            }

            try {
                // Reached after the loop ends or fails, so each socket is closed exactly here.
                socket.close();
            } catch (Exception e) {
                logger.log(Level.WARNING, name + " Close socket failed", e);
            }
        }
    }

    class SslSocketHandler extends SocketHandlerImpl {

        public void serviceSocket(Socket socket) {
            InetSocketAddress addr = null;
            try {
                addr = new InetSocketAddress(socket.getInetAddress(), socket.getPort());
                if (config == null) {
                    logger.log(Level.SEVERE, "{0}: No SSL context defined", addr);
                    socket.close();
                    return;
                }
                HttpsParametersImpl httpsParams = new HttpsParametersImpl(addr, config);
                // The configurator must call setSSLParameters; otherwise the parameters stay null
                // and the connection is dropped.
                config.configure(httpsParams);

                SSLParameters sslParams = httpsParams.getSSLParameters();
                if (sslParams == null) {
                    logger.log(Level.SEVERE, "{0}: No SSL parameters set", addr);
                    socket.close();
                    return;
                }

                SSLSocket sslsocket = (SSLSocket) socket;
                sslsocket.setSSLParameters(sslParams);

                // Délai de réception pour valider le socket et recevoir l'entête de la requête
                socket.setSoTimeout(myFirstTransTimeout);

                // JSSE reports a failed handshake as a session with cipher SSL_NULL_WITH_NULL_NULL
                // instead of throwing.
                SSLSession session = sslsocket.getSession();
                if (!"SSL_NULL_WITH_NULL_NULL".equals(session.getCipherSuite())) {
                    logger.log(Level.INFO, "{0}: TLS protocol: {1}, cipher: {2}", new Object[]{addr, session.getProtocol(), session.getCipherSuite()});
                    // Return here: the parent handler already closes the socket.
                    super.serviceSocket(socket);
                    return;
                } else {
                    logger.log(Level.SEVERE, "{0}: TLS handshake failed", addr);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, addr + ": SSL socket handler failed", e);
            }

            try {
                socket.close();
            } catch (Exception e) {
                logger.log(Level.WARNING, name + " SSL close socket failed", e);
            }
        }
    }
}
