/*
 * Keeps a transaction id for each thread. beginTransaction stores a random hexadecimal id,
 * endTransaction removes it, and getTransactionId returns it, or "-" when the thread has none.
 */
package com.ixnemex.logging;

import java.util.Random;
import java.util.logging.Logger;

public class TransactionIdManager
{
  protected static Random prng = new Random();

  protected static Logger log = Logger.getLogger(TransactionIdManager.class.getName());

  protected static ThreadLocal<String> transactionId = new ThreadLocal<String>()
  {
    @Override
    protected String initialValue() {
      return new String("-");
    }
  };

  public static void beginTransaction()
  {
    // Gives 1 to 8 hex digits, and negative values use all 8. For example, -1 becomes ffffffff.
    // Ids are not checked for uniqueness.
    transactionId.set(Integer.toHexString(prng.nextInt()));

    log.finer("Begin Transaction");
  }

  public static void endTransaction()
  {
    log.finer("End Transaction");
    
    transactionId.remove();
  }

  public static String getTransactionId() {
    return transactionId.get();
  }
}
