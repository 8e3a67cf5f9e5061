package com.ixnemex.security.store;

import com.ixnemex.file.FileUtils;
import com.ixnemex.file.filter.SuffixFilter;
import com.ixnemex.security.x509.X509Factory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An implementation of KeyStoreSpi that reads certificates from a directory.
 * 
 * In essence, the directory is the key store file, each certificate (.cer, 
 * .crt or .pem) is an entry in the key store.  The user should not have to think about
 * the directory as a key store though, just create a key store with a certain
 * file, and read the certificates.
 * 
 * Because this class is not specified by a class name, some way of injecting
 * the parameters is necessary.  In this case,
 * we have created a parameter class {@link Parameter} that can
 * be passed into the {@link KeyStore#load} method.  If the given object is not
 * an instance of it, the directory is read from it by reflection
 * (using the field "directory").
 * 
 */
@SuppressWarnings("PMD.AtLeastOneConstructor") // NOPMD
public class CertDirectoryKeyStore extends KeyStoreSpi {
    
    /**
     * Used as a means of injecting the parameters required into the {@link 
     * #engineLoad} methods.
     */
    public static class Parameter implements KeyStore.LoadStoreParameter {
        /**
         * Public, because getDirectory reads it through Class.getField.
         */
        public File directory;
        
        public Parameter(File directory) {
            this.directory = directory;
        }
        
        /**
         * Always {@code null}.
         * 
         * @return {@code null}
         */
        @Override
        public KeyStore.ProtectionParameter getProtectionParameter() {
            return null;
        }
        
        /**
         * Use reflection to retrieve the directory that was set in the parameters.
         * 
         * @param param parameter
         * @return directory parameter
         * @throws NoSuchAlgorithmException if the parameter is not of the right type
         */
        static File getDirectory(KeyStore.LoadStoreParameter param)
                throws NoSuchAlgorithmException {
            Class<?> clazz = param.getClass();
            // Compares by class name rather than by type, so a Parameter from another class loader
            // is accepted. Instances from this loader are handled by instanceof before this point.
            if(Parameter.class.getName().equals(clazz.getName())) {
                try {
                    Field f = clazz.getField("directory");
                    // Any reflection failure falls through to the exception below.
                    return (File)f.get(param);
                } catch (Exception ex) {}
            }
            throw new NoSuchAlgorithmException("Must use "+ Parameter.class.getName());
        }
    }
    
    /**
     * Maps alias to certificate. It is filled only by engineLoad, so the other methods need a
     * prior load.
     */
    Map<String,Certificate> certificates;
    Logger log = Logger.getLogger(getClass().getName());
    File directory;

    @Override
    public void engineLoad(KeyStore.LoadStoreParameter param)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        if( param instanceof Parameter) {
            directory = ((Parameter)param).directory;
        } else {
            directory = Parameter.getDirectory(param);
        }
        log.log(Level.FINE, "Loading certificate directory key store {0}", directory);
        if(!directory.exists() || !directory.canRead()) {
            throw new IOException(directory+" must exist and be readable");
        }
        
        // read in all certificates
        certificates = new HashMap<String,Certificate>();
        // Only files ending in cer, crt or pem become entries.
        File[] certs = directory.listFiles(new SuffixFilter("cer","crt","pem"));
        if(certs == null) {
            throw new IOException(directory+" must be a readable directory");
        }
        X509Factory x509Factory = new X509Factory();
        
        for(File file : certs) {
            log.log(Level.FINEST, "Loading certificate {0}", file);
            try (FileInputStream is = new FileInputStream(file)) {
                Certificate c = x509Factory.engineGenerateCertificate(is);
                
                // Files with equal aliases replace each other, and the last one listed wins.
                certificates.put(alias(file), c);
            }
        }
    }
    
    private String alias(File file) {
        return FileUtils.name(FileUtils.baseName(file));
    }

    /**
     * The keys (the alias names) of the certificates.
     * 
     * @return an enumeration of the alias names
     */
    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(certificates.keySet());
    }

    /**
     * Check whether an alias is contained in the key store (certificates).
     * 
     * @param alias the alias name 
     * @return true if this certificate is in the store 
     */
    @Override
    public boolean engineContainsAlias(String alias) {
        return certificates.containsKey(alias);
    }

    /**
     * Deletes a certificate from the key store.  This does not delete the object
     * from the directory.
     * 
     * @param alias the alias name 
     * @throws KeyStoreException
     */
    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        certificates.remove(alias);
    }

    /**
     * Get a certificate from the key store.
     * 
     * @param alias
     * @return certificate
     */
    @Override
    public Certificate engineGetCertificate(String alias) {
        return certificates.get(alias);
    }

    /**
     * Read the key store looking for a certificate in order to find the alias.
     * 
     * @param cert the certificate to find
     * @return the alias of the certificate, or {@code null} if it is not found
     */
    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        // Linear scan using equals. If several entries match, which alias is returned depends on
        // HashMap order.
        Set<Map.Entry<String, Certificate>> entrySet = certificates.entrySet();
        for(Map.Entry<String, Certificate> entry : entrySet) {
            if(entry.getValue().equals(cert)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Create a chain with one certificate by retrieving it with its alias name.
     * @param alias
     * @return certificate chain
     */
    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        // An unknown alias yields a one-element array holding null.
        return new Certificate[] { engineGetCertificate(alias) };
    }

    /**
     * Not implemented.
     * @param alias
     * @return {@code null}
     */
    @Override
    public Date engineGetCreationDate(String alias) {
        return null;
    }

    @Override
    public Key engineGetKey(String alias, char[] password)
            throws NoSuchAlgorithmException, UnrecoverableKeyException {
        // Entries are certificates only, so there is never a key to return.
        throw new NoSuchAlgorithmException("This key store does not support storing keys");
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        // Every entry is a certificate entry.
        return engineContainsAlias(alias);
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return false;
    }

    @Override
    public void engineLoad(InputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        // Only the LoadStoreParameter form of KeyStore.load is supported, because the directory
        // cannot come from a stream.
        throw new NoSuchAlgorithmException("Load with parameters instead");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert)
            throws KeyStoreException {
        // Writes the DER encoding to alias.cer in the loaded directory, replacing any existing
        // file. The map is updated only after the write and flush succeed.
        File f = new File(directory, alias+".cer");
        try {
            try (FileOutputStream fos = new FileOutputStream(f)) {
                fos.write(cert.getEncoded());
                fos.flush();
                certificates.put(alias, cert);
            }
        } catch (CertificateEncodingException e) {
            throw new KeyStoreException("Unable to encode certificate", e);
        } catch (FileNotFoundException e) {
            throw new KeyStoreException("Unable to write to "+f, e);
        } catch (IOException e) {
            throw new KeyStoreException("Unable to write to "+f, e);
        }
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key,
            Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("This key store does not store keys.");
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password,
            Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("This key store does not store keys.");
    }

    @Override
    public int engineSize() {
        return certificates.size();
    }

    @Override
    public void engineStore(OutputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException {
    }
}
