/*
 * Supplies a java.text.Format that ignores its spec and renders a KeyStore as one line per alias,
 * "K" for key entries and "T" for trusted certificates, each followed by the certificate in the
 * default X509Certificate format; parsing is not supported and returns null.
 */
package com.ixnemex.security;

import com.ixnemex.text.format.FormatFactory;
import com.ixnemex.text.format.MessageFormat;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Enumeration;

public class KeyStoreFormatfactory
  implements FormatFactory
{
  public Format getInstance(String spec)
    throws IllegalArgumentException
  {
    return new Format()
    {
      public Object parseObject(String source, ParsePosition pos) {
        return null;
      }

      public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
      {
        // Anything other than a KeyStore fails here with ClassCastException.
        KeyStore store = (KeyStore)obj;

        Format cf = MessageFormat.getDefaultFormat(X509Certificate.class);
        try {
          // If listing aliases fails, the buffer is returned without any entries.
          Enumeration<String> aliases = store.aliases();
          while (aliases.hasMoreElements()) {
            toAppendTo.append("\n - ");
            String alias = aliases.nextElement();
            toAppendTo.append(alias).append("=");
            try {
              if (store.isKeyEntry(alias)) {
                toAppendTo.append("K ");
                toAppendTo.append(cf.format(store.getCertificate(alias)));
              } else if (store.isCertificateEntry(alias)) {
                toAppendTo.append("T ");
                toAppendTo.append(cf.format(store.getCertificate(alias)));
              }
            } catch (KeyStoreException e) {
              // A failing entry shows the exception text in place of its certificate and the
              // listing goes on; entries of neither kind show just "alias=".
              toAppendTo.append(e.toString());
            }
          }
        }
        catch (KeyStoreException e)
        {
        }

        return toAppendTo;
      }
    };
  }
}
