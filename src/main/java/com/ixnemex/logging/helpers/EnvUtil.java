/*
 * Writes startup diagnostics about the running environment to a given java.util.logging Logger.
 * Each method works on its own with no shared state. The methods report security providers, jar
 * versions from manifests on the context class loader, versions of war files in a directory, and
 * system properties. Entries judged more important go at INFO and the rest at FINE.
 */
package com.ixnemex.logging.helpers;

import com.ixnemex.file.FileUtils;
import com.ixnemex.file.filter.SuffixFilter;
import com.ixnemex.util.types.ArrayUtil;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Provider;
import java.security.Security;
import java.util.Enumeration;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EnvUtil
{
    @SuppressWarnings( "boxing" )
    public static void logProviders( final Logger log )
    {
        int i = 0;
        // Numbers providers from 0 in the order Security.getProviders returns them, which is their
        // preference order.
        for ( final Provider p : Security.getProviders() )
        {
            log.log( Level.FINE, "Provider #{0}: {1,bean,name,version,class}", new Object[] { i++, p } );
        }
    }

    /**
      * Logs the names and versions of Jar files found in the current
      * classloader. Jar files with a Nexus-Build manifest entry are logged
      * at INFO level, others with their specification and implementation
      * versions at FINE level.
      *
      * @param log instance of Log to use.
      * @throws IOException
      */
    public static void logJarVersions( final Logger log )
        throws IOException
    {
        // The first character of file.separator is passed to FileUtils.baseName to cut the jar
        // path down to its file name.
        final char separator = System.getProperty( "file.separator" ).charAt( 0 );
        final ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // Any other kind of class loader makes the method log nothing.
        if ( cl instanceof URLClassLoader )
        {
            final URLClassLoader ucl = (URLClassLoader) cl;
            // findResources searches only this loader's own URLs, not its parents.
            final Enumeration<URL> manifests = ucl.findResources( "META-INF/MANIFEST.MF" );
            while ( manifests.hasMoreElements() )
            {
                final URL mf = manifests.nextElement();
                // Manifests from directories are skipped, because only jar: URLs give a
                // JarURLConnection.
                if ( !mf.toString().startsWith( "jar:" ) )
                {
                    continue;
                }
                // An IOException from opening the connection or the jar ends the whole scan and
                // reaches the caller.
                final JarURLConnection connection = (JarURLConnection) mf.openConnection();
                final String jarName = FileUtils.baseName( connection.getJarFile().getName(), separator );
                final StringBuilder version = new StringBuilder();
                // The URL itself names this jar's manifest, so the main attributes exist.
                @SuppressWarnings( "ConstantConditions" )
                final String nexusBuild = connection.getMainAttributes().getValue( "Nexus-Build" );
                // Jars with a Nexus-Build entry are logged at INFO with that value alone.
                if ( nexusBuild != null )
                {
                    version.append( nexusBuild );
                    log.log( Level.INFO, "{0}: {1}", new Object[] { jarName, version != null ? version : "(no revision)" } );
                }
                else
                {
                    // The builder is still empty at this point, so the specification and
                    // implementation versions are always gathered.
                    if ( version == null || ( version.length() == 0 ) )
                    {
                        @SuppressWarnings( "ConstantConditions" )
                        final String specificationVersion = connection.getMainAttributes().getValue( "Specification-Version" );
                        if ( specificationVersion != null )
                        {
                            version.append( specificationVersion );
                        }
                        @SuppressWarnings( "ConstantConditions" )
                        final String implementationVersion = connection.getMainAttributes().getValue( "Implementation-Version" );
                        // The slash is added only when both versions exist. For example, 1.2 and
                        // 1.2.3 give 1.2/1.2.3, one alone gives just that one, and neither logs an
                        // empty version.
                        if ( specificationVersion != null && implementationVersion != null )
                        {
                            version.append( "/" );
                        }
                        if ( implementationVersion != null )
                        {
                            version.append( implementationVersion );
                        }
                    }
                    log.log( Level.FINE, "{0}: {1}", new Object[] { jarName, version != null ? version : "(no revision)" } );
                }
            }
        }
    }

    public static void logWars( final Logger log, final File directory )
    {
        // Lists only the directory's direct children that the .war suffix filter accepts.
        final File[] wars = directory.listFiles( new SuffixFilter( ".war" ) );
        // listFiles returns null when the path is not a directory or cannot be read. That case
        // logs nothing.
        if ( wars == null )
        {
            return;
        }

        for ( final File war : wars )
        {
            // try-with-resources closes each war, even when it is skipped or fails.
            try ( JarFile jar = new JarFile( war ) )
            {
                final Manifest manifest = jar.getManifest();
                // Wars without a manifest are skipped silently.
                if ( manifest == null )
                {
                    continue;
                }

                final String version = manifest.getMainAttributes().getValue( "Nexus-Build" );
                log.log( Level.INFO, "{0}: {1}", new Object[]
                { FileUtils.baseName( war ), version != null ? version : "(no revision)" } );
            }
            catch ( IOException e )
            {
                // A war that cannot be opened is logged at FINE, and the loop goes on to the next
                // file.
                log.log( Level.FINE, "Unable to read {0}: {1}", new Object[]
                { war, e } );
            }
        }
    }

    public static void logSystemProperties( final Logger log )
    {
        // Keys in this list are logged at INFO and all other properties at FINE.
        final String[] infoProperties =
        {
            "os.arch",
            "os.version",
            "java.version",
            "java.vendor",
            "java.vendor.url",
            "java.home",
            "java.class.path",
            "java.library.path",
            "user.dir"
        };

        final Properties p = System.getProperties();
        // Output follows the property table's own key order, not the order of the list above.
        for ( final Enumeration<?> keys = p.keys(); keys.hasMoreElements(); )
        {
            final String key = (String) keys.nextElement();
            if ( ArrayUtil.contains( infoProperties, key ) )
            {
                log.log(Level.INFO, key + " = " + p.getProperty( key ) );
            }
            else
            {
                log.log(Level.FINE, key + " = " + p.getProperty( key ) );
            }
        }
    }
}
