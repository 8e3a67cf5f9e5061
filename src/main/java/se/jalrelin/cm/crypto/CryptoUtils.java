/*
 * Builds a text report of the installed JCA security providers and installs extra providers named
 * in a config node. providerInfo walks Security.getProviders() in preference order and lists each
 * provider's name, version, info and property keys. setupSecurityProviders instantiates each
 * configured class, adds digest and signature aliases to a provider named "BC", and inserts it at
 * a configured position or appends it.
 */
package se.jalrelin.cm.crypto;

import com.ixnemex.util.config.tree.ConfigNode;

import java.security.Provider;
import java.security.Security;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

public class CryptoUtils {

  /**
   * Read from the system property on the first providerInfo call and reused after that.
   */
  private static String lineSeparator;
  
  public static String providerInfo() {
    if(lineSeparator == null) {
      lineSeparator = System.getProperty("line.separator");
    }
    
    StringBuilder answer = new StringBuilder();

    Provider [] providers = Security.getProviders();

    for(int i=0;i<providers.length;i++) {
      answer.append(lineSeparator);
      // Numbering is 1-based, so the first provider prints as "- - PROVIDER INFO - - 1".
      answer.append("- - PROVIDER INFO - - ").append((i + 1)).append(lineSeparator);
      answer.append("name: ").append(providers[i].getName());
      answer.append(" version: ").append(providers[i].getVersion()).append(lineSeparator);
      answer.append("provider info: ").append(providers[i].getInfo()).append(lineSeparator);

      Enumeration<?> keys = providers[i].keys();
      answer.append("keys:").append(lineSeparator);
      while(keys.hasMoreElements()) {
        answer.append(" ").append(keys.nextElement()).append(lineSeparator);
      }
    }

    return answer.toString();
  }

  /**
   * Example: (provider subnode)
   * 10=org.bouncycastle.jce.provider.BouncyCastleProvider
   *
   * @param providers the config node that wraps the provider configuration
   * @throws Exception - the operation failed
   *
   */
  public static void setupSecurityProviders(ConfigNode providers)
    throws Exception {
    if(null == providers) {
      throw new Exception("Security provider initialization failed, no configuration.");
    }

    List<String> keyList = providers.listKeys();

    // A null or empty key list leaves the installed providers unchanged and raises no error.
    if(null != keyList && keyList.size() != 0) {
      // add service providers
      Iterator<String> keyIterator = keyList.iterator();

      while(keyIterator.hasNext()) {
        int position = -1;
        String key = keyIterator.next();

        String className = providers.get(key);
        String posvalue = null;

        try {
          posvalue = providers.get(key + ".position");
            if(null != posvalue) {
              // The value is trimmed first, so " 2 " gives 2; without a ".position" entry it stays
              // -1 and the provider is appended.
              position = new Integer(posvalue.trim());
            }
        } catch(NumberFormatException e) {
            throw new Exception("Security provider initialization failed. Illegal position="
                                + posvalue + " classname=" + className);
        }

        // A key with no class name ends the loop, so keys after it are not processed.
        if(null == className) {
          break;
        }

        try {
          Provider provider = (Provider) Class.forName(className).newInstance();
   
          // These aliases let lookups such as "SHA-256/RSA" resolve to the provider's
          // SHA256WITHRSAENCRYPTION entry.
          if(provider.getName().equals("BC")) {
            provider.setProperty("Alg.Alias.MessageDigest.RIPEMD-160", "RIPEMD160");
            provider.setProperty("Alg.Alias.Signature.SHA-224/RSA", "SHA224WITHRSAENCRYPTION");
            provider.setProperty("Alg.Alias.Signature.SHA-256/RSA", "SHA256WITHRSAENCRYPTION");
            provider.setProperty("Alg.Alias.Signature.SHA-384/RSA", "SHA384WITHRSAENCRYPTION");
            provider.setProperty("Alg.Alias.Signature.SHA-512/RSA", "SHA512WITHRSAENCRYPTION");
          }
        
          if(-1 != position) {
            // Positions are 1-based; the JDK appends the provider when the position is below 1 or
            // past the end.
            Security.insertProviderAt(provider, position);
          } else {
            Security.addProvider(provider);
          }
        } catch(Exception e) {
          // Class-loading, cast, instantiation and install failures all surface as this one
          // message with only the class name.
          throw new Exception("Security provider initialization failed: " + className);
        }
      }
    }
  }
}
