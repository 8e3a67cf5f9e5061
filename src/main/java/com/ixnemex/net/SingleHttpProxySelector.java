/*
 * Routes HTTP and HTTPS connections through one configured proxy host and port, while listed hosts
 * connect directly. select checks the URI host against the no-proxy patterns first. It hands any
 * other scheme to the selector it wraps, falling back to a direct connection when there is none.
 * init installs the instance as the JVM-wide default, so host, port and the no-proxy list should
 * be set before connections use it.
 */
package com.ixnemex.net;

import com.ixnemex.config.wiring.Autowired;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class SingleHttpProxySelector extends ProxySelector implements Autowired{

    Logger log = Logger.getLogger(this.getClass().getName());
    
    ProxySelector inner;
    String host;
    int port;
    List<Pattern> noProxyFor = new ArrayList<Pattern>();
    
    /**
     * Wraps whatever default selector is installed when this runs, so it should be built before
     * init replaces the default.
     */
    public SingleHttpProxySelector(){
        this(ProxySelector.getDefault());
    }
    public SingleHttpProxySelector(ProxySelector inner){
        this.inner = inner;
        noProxyFor.add(createPattern("localhost"));
        noProxyFor.add(createPattern("127.0.0.1"));
        
    }
    public List<Proxy> select(URI uri) {
        
        // URIs without a host, such as opaque ones, skip the no-proxy list and are judged by
        // scheme only.
        if (uri.getHost() != null && isNoProxyFor(uri)){
            return noproxy(uri);
        }
        
        if (uri.getScheme() == null) return selectDefault(uri);

        if (!uri.getScheme().equalsIgnoreCase("http") && !uri.getScheme().equalsIgnoreCase("https")) 
            return selectDefault(uri);

        List<Proxy> result = new ArrayList<Proxy>();
        result.add(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port)));
        log.log(Level.FINE, "Selecting proxy {0}:{1} for uri {2}", new Object[]{this.host, this.port, uri});
        return result;
    }

    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        log.log(Level.WARNING, "Failed to connect to proxy at {0} for {1}: {2}", 
                new Object[]{sa,uri,ioe});
    }

    public void setHost(String host){
        this.host = host;
    }

    public void setPort(int port){
        this.port = port;
    }

    public void setNoProxyFor(String listOfHosts){
        noProxyFor.clear();
        if (listOfHosts == null) return;

        String hosts[] = listOfHosts.split(",|;");
        for(String host : hosts){
            noProxyFor.add(createPattern(host.trim()));
        }
    }

    public void init() {
        ProxySelector.setDefault(this);
    }

    private List<Proxy> selectDefault(URI uri){
        if (inner == null) return noproxy(uri);
        List<Proxy> select = inner.select(uri);
        log.log(Level.FINE, "Selecting proxies {0} for {1}", new Object[]{select,uri});
        return select;
    }

    private List<Proxy> noproxy(URI uri) {
        List<Proxy> l = new ArrayList<Proxy>();
        l.add(Proxy.NO_PROXY);
        log.log(Level.FINE, "No proxy for {0}", uri);
        return l;
    }

    private boolean isNoProxyFor(URI uri){
        boolean rv = false;
        String host=uri.getHost().toLowerCase();
        for(Pattern noProxyForHost : noProxyFor){
            if (noProxyForHost.matcher(host).matches()){
                rv = true;
                break;
            }
        }
        return rv;
    }

    /**
     * Turns a wildcard into a case-insensitive regex: '*' becomes '.*' and '?' becomes '.{1}', so
     * "*.local" gives ".*.local". Other characters keep their regex meaning, so '.' matches any
     * character.
     */
    private Pattern createPattern(String hostStr){
        hostStr = hostStr.replaceAll("\\*", "\\.\\*");
        hostStr = hostStr.replaceAll("\\?", "\\.\\{1\\}");
        return Pattern.compile(hostStr, Pattern.CASE_INSENSITIVE);
    }
}
