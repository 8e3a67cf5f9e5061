/*
 * Dumps a key store's entries to the log and flags certificates that are not yet valid, have
 * expired, or expire within 30 days, judged against the supplied Clock rather than the system
 * time.
 */
package com.ixnemex.security;

import com.ixnemex.util.clock.Clock;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KeyStoreUtil
{
  static Logger log = Logger.getLogger(KeyStoreUtil.class.getName());

  private static final long advanceWarningDays = 30L;

  public static void logKeyStore(String name, KeyStore store, Clock clock)
  {
    try
    {
      // Everything, the validity warnings included, is skipped unless FINEST is enabled for this
      // logger.
      if (!log.isLoggable(Level.FINEST)) return;
      log.log(Level.FINEST, "Contents of key store {0}:", new Object[] { name });
      Enumeration<String> aliases = store.aliases();
      while (aliases.hasMoreElements())
        try {
          String alias = aliases.nextElement();

          String type = " ";
          if (store.isKeyEntry(alias))
            type = "K";
          else if (store.isCertificateEntry(alias)) {
            type = "T";
          }
          // A non-X509 certificate makes this cast throw ClassCastException, which neither catch
          // handles.
          X509Certificate c = (X509Certificate)store.getCertificate(alias);
          // Checks run in order: missing certificate, which is logged with a hint about the pin;
          // not yet valid; expired; expiring within 2592000000 ms (30 × 86400000 ms per day);
          // otherwise a plain FINEST line. The day count uses integer division, so 45 hours left
          // reports 1 day.
          if (c == null)
            log.log(Level.WARNING, "Unable to read certificate with alias {0} from key store {1} (is pin correct?)", new Object[] { alias, name });
          else if (c.getNotBefore().after(new Date(clock.getTime())))
            log.log(Level.WARNING, " - {0} {1}: {2} in {5} is not yet valid (not before {2,bean,notbefore}, time is now {4})", new Object[] { alias, type, c, store, clock, name });
          else if (c.getNotAfter().before(new Date(clock.getTime())))
            log.log(Level.WARNING, " - {0} {1}: {2} in {5} has expired (not after {2,bean,notafter}, time is now {4})", new Object[] { alias, type, c, store, clock, name });
          else if (c.getNotAfter().before(new Date(clock.getTime() + 2592000000L)))
            log.log(Level.WARNING, " - {0} {1}: {2} in {5} will expire in {6} days (not after {2,bean,notafter}, time is now {4})", new Object[] { alias, type, c, store, clock, name, Long.valueOf((c.getNotAfter().getTime() - clock.getTime()) / 86400000L) });
          else
            log.log(Level.FINEST, " - {0} {1}: {2}", new Object[] { alias, type, c });
        }
        catch (KeyStoreException e)
        {
          // A failing entry is printed and the loop moves on to the next alias.
          e.printStackTrace();
        }
    }
    catch (KeyStoreException e)
    {
      // Only a failure to list aliases escapes, as an unchecked exception.
      throw new RuntimeException(e);
    }
  }
}
