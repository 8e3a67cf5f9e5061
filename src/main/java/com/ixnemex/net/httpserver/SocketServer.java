/*
 * Accepts TCP connections on a bound server socket and hands each one to a SocketHandler, running
 * it on the configured executor or on a new thread. Callers must bind, set a handler and then
 * start; start launches a listener thread that runs the accept loop in run. Each accepted socket
 * is recorded in a map keyed by remote address, wrapped in a HandlerTask, and removed and closed
 * once its handler returns or its dispatch fails. stop closes the listening socket, waits up to a
 * given number of seconds for that map to empty, with removeSocket waking it, and then closes
 * whatever is left. The SSL subclass also refuses to start unless setSSLContext was called before
 * bind, so the socket came from the SSL factory.
 */
package com.ixnemex.net.httpserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Hashtable;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

    public class SocketServer implements Runnable {
    /**
     * The name as given to the constructor, kept as the prefix for the bound name and for handler
     * thread names.
     */
    private String basename;
    /**
     * Replaced on bind by basename plus the bound address; used in log messages and for the thread
     * group and listener thread names.
     */
    protected String name;
    private InetSocketAddress address;
    private Executor executor;
    /**
     * Set only by setSSLContext; when it is null, bind uses the default plain socket factory.
     */
    private ServerSocketFactory factory;

    /**
     * Non-null from bind until stop, and the accept loop in run keeps going only while it is
     * non-null.
     */
    ServerSocket serverSocket;
    SSLContext sslctx;
    SocketHandler handler;

    private Thread listener;
    protected ThreadGroup threadGroup;
    protected Logger logger;

    /**
     * True from start until stop; once false, accept errors are no longer logged and removeSocket
     * wakes a waiting stop.
     */
    private boolean isStarted;

    /**
     * Zero, the default, means no limit on open connections.
     */
    private int maxConnections;

    /**
     * Open connections keyed by remote address; also the monitor that stop waits on and
     * removeSocket notifies.
     */
    private final Hashtable<Object, Socket> socketMap = new Hashtable<Object, Socket>();

    public SocketServer() {
        this("SocketServer");
    }

    public SocketServer(String name) {
        this.name = name;
        this.basename = name;
        this.logger = Logger.getLogger(this.getClass().getName());
    }

    /**
     * Server variant that requires setSSLContext before bind, so the bound socket is an
     * SSLServerSocket.
     */
    public static class SSL extends SocketServer {
        public SSL() {
            super("SSLServer");
        }

        public SSL(String name) {
            super(name);
        }

        /**
         * Runs the extra SSL checks, then the base checks and startup in super.start.
         */
        public void start() {
            if (this.sslctx == null) {
                throw new IllegalStateException(
                        "No SSL context set for server");
            } else if (this.serverSocket == null
                    || !(this.serverSocket instanceof SSLServerSocket)) {
                throw new IllegalStateException(
                        "Server socket must be of type SSLServerSocket");
            }
            super.start();
        }
    }

    /**
     * Creates the listening socket with the given backlog; bind succeeds only once, and a failure
     * is logged and rethrown with the server left unbound.
     */
    public void bind(InetSocketAddress addr , int backlog ) throws IOException {
        if(addr == null)
            throw new NullPointerException("addr is null");
        if(this.serverSocket != null)
            throw new IllegalStateException("Server is already bound");
        try {
            ServerSocketFactory f = (factory != null) ? 
                    factory : ServerSocketFactory.getDefault();
            
                this.serverSocket = f.createServerSocket(
                        addr.getPort(), backlog,
                        addr.getAddress());

            this.address = addr;
            // For example, basename "SocketServer" becomes "SocketServer-" followed by the address
            // text.
            this.name = basename + "-" + addr;
            this.logger.log(Level.INFO, "{0} bound to address: {1}", 
                            new Object[] { this.name, this.address });
        } catch (IOException e) {
            this.logger.log(Level.SEVERE, this.name + " could not bind to address: " +
                      addr, e);
            throw e;
        }
    }

    /**
     * With no executor, each connection gets its own thread in the group created by start. If
     * running the task fails, for example because the executor rejects it, the socket is removed
     * and closed.
     */
    protected void dispatch(Socket socket) {
        try {
            this.logger.log(Level.FINE, "{0} dispatching socket, remote: {1}",
                            new Object[] { this.name,
                            socket.getRemoteSocketAddress() });
            HandlerTask task = new HandlerTask(socket);
            if (this.executor != null) {
                this.executor.execute(task);
            } else {
                Thread t = new Thread(this.threadGroup, task, this.basename +
                                      "-" + socket.getRemoteSocketAddress());
                t.start();
            }
        } catch (Exception e) {
            this.logger.log(Level.SEVERE, 
                this.name + " could not dispatch socket, remote: " +
                socket.getRemoteSocketAddress(), e);
            removeSocket(socket);
        }
    }

    public InetSocketAddress getAddress(){
        return address;
    }
    
    public Executor getExecutor() {
        return executor;
    }

    /**
     * Body of the listener thread; ends once stop has cleared serverSocket.
     */
    public void run() {
        while (this.serverSocket != null) {
        	Socket s = null;
            try {
                s = serverSocket.accept();
                // A socket accepted after stop cleared the field is closed rather than dispatched.
                if (this.serverSocket != null) {
                    addSocket(s);
                    dispatch(s);
                } else {
                    s.close();
                }
            } catch (Exception e) {
            	if(this.isStarted)
            	{
                this.logger.log(Level.SEVERE,
                        this.name + " Exception while listening to port. "+e.getMessage(), e);
            	}
                removeSocket(s);
            }
        }
    }

    /**
     * The executor can only be changed before start.
     */
    public void setExecutor(Executor executor) {
        if (this.isStarted) {
            throw new IllegalStateException("Server is already started");
        }
        this.executor = executor;
    }

    public void setSocketHandler(SocketHandler handler) {
        this.handler = handler;
    }

    /**
     * Must be called before bind, because bind reads factory only at that point.
     */
    public void setSSLContext(SSLContext ctx) {
        sslctx = ctx;
        factory = ctx.getServerSocketFactory();
    }
    
    /**
     * Checks bound, handler and not-yet-started in that order, then starts the listener in a fresh
     * thread group.
     */
    public void start() {
        if (this.isStarted) {
            throw new IllegalStateException("Server is already started");
        } else if (this.serverSocket == null) {
            throw new IllegalStateException("Server is not bound");
        } else if (this.handler == null) {
            throw new IllegalStateException("No socket handler set for server");
        }

        this.isStarted = true;
        this.threadGroup = new ThreadGroup(name);
        this.listener = new Thread(threadGroup, this,
            name + " on " + this.address.getPort());
        this.listener.start();
        this.logger.log(Level.INFO, "{0} server started.", this.name);
    }

    /**
     * delay is in seconds: with delay 5 the deadline is 5000 ms from now. With zero or a negative
     * delay, the wait is skipped and the remaining connections are closed at once.
     */
    public void stop(int delay) {
        if (!this.isStarted) throw new IllegalStateException(
                "Server is not started");
        this.logger.log(Level.INFO, "{0} server stopping...", this.name);
        // Cleared before closing the socket, so the resulting accept exception is not logged and
        // removeSocket starts notifying.
        this.isStarted = false;
        final long delayUntil = System.currentTimeMillis() + delay * 1000;
        try {
            if (this.serverSocket != null) {
                this.serverSocket.close();
                this.serverSocket = null;
            }
            long timeout;
            // The timeout is recomputed on each pass; each wake-up from removeSocket rechecks the
            // map size. An interrupt restores the flag and ends the wait early.
            while (this.socketMap.size() != 0 &&
                   (timeout = delayUntil - System.currentTimeMillis()) > 0) {
                synchronized (this.socketMap) {
                    try {
                        this.socketMap.wait(timeout);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            // Iterates over a copy, so handler threads removing entries as their sockets close do
            // not disturb the loop.
            for (Socket s : socketMap.values().toArray(new Socket[0])) {
                try {
                    s.close();
                } catch (IOException e) {
                    this.logger.log(Level.WARNING,
                        this.name + " problems closing connections.", e);
                }
            }
        } catch (IOException e) {
            this.logger.log(Level.SEVERE, 
                    this.name + " problems closing down server.", e);
        }
        this.logger.log(Level.INFO, "{0} server stopped.", this.name);
    }

    protected void setMaxAllowedConnections(int maxConnections){
        this.maxConnections = maxConnections;
    }
    
    /**
     * Example: with maxConnections 2 and two sockets already open, a third connection throws here
     * and is closed by run.
     */
    protected void addSocket(Socket s) throws IOException {
        
        if ((maxConnections != 0) && (this.socketMap.size() >= maxConnections)) {
            throw new IOException ("Limit:" + maxConnections + " for max simultaneous connections has been reached");
        }
        this.socketMap.put(s.getRemoteSocketAddress(), s);
    }

    /**
     * Accepts null; removes the entry by remote address, closes the socket if it is still open,
     * and wakes stop while the server is stopping.
     */
    protected void removeSocket(Socket s) {
    	if ( s != null ){
    		SocketAddress remote = s.getRemoteSocketAddress();
    		if ( remote != null )
    			this.socketMap.remove(remote);
    		if ( s.isConnected() && !s.isClosed() ) {
    			try {
    				s.close();
    			} catch (Exception e) {
    				this.logger.log(Level.SEVERE, 
    						this.name + " problems closing connection.", e);
    			}
    		}
    		if (!this.isStarted) {
    			synchronized (this.socketMap) {
    				this.socketMap.notify();
    			}
    		}
    	}
    }

    /**
     * Runs the handler for one connection and always removes the socket afterwards, closing it if
     * the handler left it open, even when the handler throws.
     */
    protected class HandlerTask implements Runnable {
        protected Socket socket;

        public HandlerTask(Socket s) {
            socket = s;
        }

        public void run() {
            SocketAddress addr = socket.getRemoteSocketAddress();
            try {
                handler.serviceSocket(socket);
            } catch (Exception e) {
                logger.log(Level.SEVERE,
                    name + " Exception in socket handler: " + addr, e);
            }
            removeSocket(socket);
        }
    }
}
