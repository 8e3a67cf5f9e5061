package com.ixnemex.net.server;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Per-connection attributes keyed by the names below, held in an unsynchronized HashMap.
 */
public class TransactionContext {
  protected HashMap<String,Object> myHashMap = new HashMap<>();

  /**
   * Sending Date - When the request was sent
   */
  public final static String theSubmitTime = "submitTime";

  /**
   * Sender - Sender host address
   */
  public final static String theSender = "sender";

  /**
   * a proxy attribute
   */
  public final static String theForwardedFor = "x-forwarded-for";

  /**
   * SSL certificate chain used by a client (if SSL is enabled and the incoming connection has used a certificate)
   */
  public final static String thePeerCertificateChain = "peerCertificateChain";

  public Object get(String name) {
    return myHashMap.get(name);
  }

  /**
   * Live key view: putting a new key during iteration makes the iterator throw
   * ConcurrentModificationException.
   */
  public Iterator<String> keys() {
    return myHashMap.keySet().iterator();
  }

  public void put(String name, Object value) {
    // A null value removes the key, so get never returns a stored null.
    if(value==null) {
      if(myHashMap.containsKey(name)) {
        myHashMap.remove(name);
      }
    } else {
      myHashMap.put(name, value);
    }
  }
}
