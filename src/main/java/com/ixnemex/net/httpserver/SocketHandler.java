package com.ixnemex.net.httpserver;

import java.net.Socket;

/**
 * Interface d'une classe implémentant le traitement d'un socket de client.
 */
public interface SocketHandler {

    /**
     * Lancé pour chaque connexion.
     *
     * @param socket connexion client
     */
    void serviceSocket(Socket socket);
}
