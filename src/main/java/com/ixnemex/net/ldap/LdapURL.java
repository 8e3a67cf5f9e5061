package com.ixnemex.net.ldap;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * LDAP URL parser
 */
public class LdapURL
{
	private  String protocol = "ldap";
	private  String host = "localhost";
	/**
	 * -1 means unset; getPort() replaces it with the protocol's standard port.
	 */
	private  int port = -1;
	private  String basedn = "";
	private  String[] attributes;
	private  String scope = "base";
	private  String filter = "(objectClass=*)";
	private  String bindname;
	private  String authmode = "simple";
	private  String password;
	private  int version = 3;
	private  boolean autocompat = true;
	private  int retries = 3;
	private  String provider = "com.sun.jndi.ldap.LdapCtxFactory";
	/**
	 * Seconds.
	 */
	private  int timeout = 90;

	/**
	 * null means not set explicitly; the getters then derive the value from the version.
	 */
	private  Boolean binsearch;
	private  Boolean binops;

	public static final String theProtocol = "protocol";
	public static final String theHost = "host";
	public static final String thePort = "port";
	public static final String theBaseDn = "dn";
	public static final String theBaseDn2 = "basedn";
	public static final String theAttributes = "attributes";
	public static final String theScope = "scope";
	public static final String theFilter = "filter";
	public static final String theBindName = "bindname";
	public static final String theBindName2 = "username"; // for auth info
	public static final String theAuthMode = "authmode";
	public static final String thePassword = "password";
	public static final String theVersion = "version";
	public static final String theCompatibilityMode = "autocompat";
	public static final String theRetryCount = "retries";
	public static final String theProvider = "provider";
	public static final String theTimeout = "timeout";
	public static final String theBinarySearch = "binsearch";
	public static final String theBinaryOps = "binops";
	public static final String theDefaultUrl = "url";

	/**
	 * Accepted values are matched exactly, so case matters: "TRUE" or "LDAP" are rejected.
	 */
	protected static final String[] theProtocolSet = { "ldap", "ldaps" };
	protected static final String[] theScopeSet = { "one", "sub", "base" };
	protected static final String[] theAuthModeSet = { "simple" };
	protected static final String[] theVersionSet = { "2", "3" };
	protected static final String[] theTrueSet = { "true", "yes", "on" };
	protected static final String[] theFalseSet = { "false", "no", "off" };

	protected static final int theLdapPort = 389;
	protected static final int theLdapsPort = 636;

	/**
	 * An empty default makes getAttributes() return null for version 2.
	 */
	protected static String theV2Attributes = "";
	protected static String theV3Attributes = "*";

	private static final String theUtf8Encoding = "UTF-8";

	/**
	 * Builds a default URL : ldap://localhost:389/
	 * @throws MalformedURLException if the default URL cannot be parsed
	 */
	public LdapURL() throws MalformedURLException
	{
		parseUrl( getBaseUrl() );
	}

	/**
	 * Parses an RFC2255 URL. This class also supports the following
	 * extensions. Extended options are separated from the question marks by
	 * commas.
	 * <ul>
	 * <li><b>bindname</b> (RFC 2255) : the DN for authentication</li>
	 * <li><b>authmode</b> (RFC 2255) : auth mode (only simple is
	 * implemented)</li>
	 * <li><b>password</b> : the password for authentication</li>
	 * <li><b>attributes</b> : comma-separated list.</li>
	 * <li><b>version</b> : protocol Version 2 or 3</li>
	 * <li><b>retries</b> : number of retries</li>
	 * <li><b>timeout</b> : connection timeout</li>
	 * <li><b>autocompat</b> (Boolean) : try the opposite version of the
	 * protocol in case of incompatibility</li>
	 * <li><b>provider</b> : java naming directory provider (defaults to
	 * com.sun.jndi.ldap.LdapCtxFactory)</li>
	 * <li><b>binsearch</b> (Boolean) : server supports binary searches</li>
	 * <li><b>binops</b> (Boolean) : use binary format for datasets</li>
	 * </ul>
	 * <br>
	 * <br>
	 * Critical extensions are prefixed by a bang "!". An unsupported critical
	 * extension makes the URL malformed.
	 * 
	 * @param rfc2225String an URL in string format
	 * @throws MalformedURLException if anything goes wrong
	 */
	public LdapURL(String rfc2225String) throws MalformedURLException
	{
		parseUrl(rfc2225String);
	}

	/**
	 * @param hostport host:port string
	 * @param baseDn base DN
	 * @param attributeList comma-separated list of attribute
	 *        names
	 * @param username full user name (LDAP DN)
	 * @param password user password
	 * @param useSsl use ldaps : true/false
	 * @throws MalformedURLException if anything goes wrong
	 * @throws UnsupportedEncodingException if anything goes wrong
	 */
	public LdapURL(String hostport, String baseDn, String attributeList, String username, String password, boolean useSsl)
			throws MalformedURLException, UnsupportedEncodingException
	{
		this((useSsl ? "ldaps" : "ldap") + "://" + hostport + "/" + String.valueOf(baseDn).replace("%", "%25").replace("+", "%2B") + "?" + (attributeList != null ? attributeList : "") + "???"
				+ (username == null ? "" : theBindName + "=" + URLEncoder.encode(username, theUtf8Encoding) + "," + thePassword + "="
						+ (password == null ? "" : URLEncoder.encode(password, theUtf8Encoding))));

		boolean hasUserName = username != null, hasPassword = password != null;

		// This check runs only after parsing, because this(...) must come first. A password
		// without a user name adds no extensions at all.
		if ( hasUserName != hasPassword ) throw new MalformedURLException("Provide both username (aka Bind DN) and password.");

	}

	/**
	 * Validate a boolean value.
	 * 
	 * @param value a string
	 * @return a valid boolean value
	 */
	protected boolean assertBoolean(String value)
	{
		// Only the exact words in theTrueSet or theFalseSet are accepted. Anything else, including
		// null, raises IllegalArgumentException.
		try
		{
			assertValueInList(value, theTrueSet);
			return true;
		}
		catch (Exception true1)
		{
			try
			{
				assertValueInList(value, theFalseSet);
				return false;
			}
			catch (Exception false1)
			{
				throw new IllegalArgumentException("illegal value : " + value);
			}
		}
	}

	/**
	 * Load a class or return null.
	 * @param className a valid Java identifier
	 * @return the corresponding Class or null
	 */
	protected Class<?> assertClass(String className)
	{
		Class<?> c = null;
		try
		{
			// Class.forName also initialises the class. Only ClassNotFoundException is turned into
			// null.
			c = Class.forName(className);
		}
		catch (ClassNotFoundException nf)
		{
		}
		return c;
	}

	/**
	 * Enforce that a string is contained in a list.
	 * 
	 * @param value the searched value
	 * @param list a list of valid arguments
	 */
	protected void assertValueInList(String value, String[] list)
	{
		if (!Arrays.asList(list).contains(value)) { throw new IllegalArgumentException("illegal value : " + value); }
	}

	/**
	 * Get the list of attributes of the LDAP request as a comma-separated
	 * string.
	 * <p>
	 * If no attributes have been specified, the default for the protocol
	 * version is used: all user attributes for version 3, none for version 2.
	 * A null return value means the resulting list is empty.
	 * </p>
	 * 
	 * @return a comma-separated list of attributes, or null.
	 */
	public String getAttributes()
	{
		String s;
		if (attributes == null || attributes.length == 0)
		{
			s = getVersion() == 2 ? theV2Attributes : theV3Attributes;
		}
		else
		{
			s = String.join(",", attributes);
		}
		// An empty result is reported as null. With no attributes set, version 2 therefore gives
		// null and version 3 gives "*".
		return s.length() == 0 ? null : s;
	}

	/**
	 * Get the list of attributes of the LDAP request as an array of strings.
	 * 
	 * @return an array of string, or null.
	 */
	public String[] getAttributesAsArray()
	{
		return attributes;
	}

	/**
	 * Get the LDAP authentication mode.
	 * 
	 * @return the authentication mode, e.g. "simple"
	 */
	public String getAuthMode()
	{
		return authmode;
	}

	/**
	 * Get the base DN.
	 * <p>
	 * The base DN is the directory tree node from where the LDAP entries are
	 * searched.
	 * </p>
	 * 
	 * @return the base DN.
	 */
	public String getBaseDn()
	{
		return basedn;
	}

	/**
	 * Get the base DN. The distinguished name of the LDAP entry is also called
	 * Base DN.
	 * <p>
	 * Actually, the DN of the directory tree.
	 * </p>
	 * 
	 * @return the DN of the directory tree.
	 */
	public String getDn()
	{
		return getBaseDn();
	}

	/**
	 * Set the base DN. The distinguished name of the LDAP entry is also called
	 * Base DN.
	 * <p>
	 * Actually, the DN of the directory tree.
	 * </p>
	 * 
	 * @param dn the DN of the directory tree.
	 */
	public void setDn(String dn)
	{
		setBaseDn(dn);
	}

	/**
	 * Get the base url. The base url includes the protocol, host and port number.
	 * 
	 * @return the base url in lowercase.
	 */
	public String getBaseUrl()
	{
		return (getProtocol() + "://" + getHost() + ":" + getPort() + "/").toLowerCase();
	}

	/**
	 * Get the DN used to authenticate the LDAP connection.
	 * <p>
	 * A null value means the connection is made in "anonymous" mode. If a
	 * login/password is required, the bind name is a DN that is used as a
	 * "login".
	 * </p>
	 * 
	 * @return the bind DN or null
	 */
	public String getBindName()
	{
		return bindname;
	}

	/**
	 * Get the user name used to authenticate the LDAP connection, i.e. the
	 * bind DN.
	 * 
	 * @return the bind DN or null
	 */
	public String getUserName()
	{
		return getBindName();
	}

	/**
	 * Set the user name used to authenticate the LDAP connection, i.e. the
	 * bind DN.
	 * 
	 * @param userName the bind DN
	 */
	public void setUserName(String userName)
	{
		setBindName(userName);
	}

	/**
	 * Request protocol version compatibility mode (i.e. switch to another version
	 * if protocol version is not accepted).
	 * 
	 * @return true if the compatibility mode is switched on.
	 */
	public boolean getCompatibilityMode()
	{
		return autocompat;
	}

	/**
	 * Set the compatibility mode (i.e. switch to another version if protocol
	 * version is not accepted).
	 * 
	 * @param value true or false.
	 */
	public void setCompatibilityMode(boolean value)
	{
		autocompat = value;
	}

	/**
	 * Get the LDAP search filter, e.g. "(cn=PLOP*)".
	 * 
	 * @return the filter string or null.
	 */
	public String getFilter()
	{
		return filter;
	}

	/**
	 * Set the LDAP search filter, e.g. "(entryTtl=*)". If the criterion value
	 * contains special characters, it must be escaped.
	 * 
	 * @param filter a valid LDAP search filter.
	 */
	public void setFilter(String filter)
	{
		this.filter = filter;
	}

	/**
	 * Server host name.
	 * 
	 * @return a host name or IP
	 */
	public String getHost()
	{
		return host;
	}

	/**
	 * Password.
	 * 
	 * @return the password, or null.
	 */
	public String getPassword()
	{
		return password;
	}

	/**
	 * Get the port number. Defaults to the standard port of the protocol.
	 * 
	 * @return the port number.
	 */
	public int getPort()
	{
		// Resolved once and stored. Any protocol other than "ldap" gets 636.
		if (port < 0) port = getProtocol().equals("ldap") ? theLdapPort : theLdapsPort;
		return port;
	}

	/**
	 * Get the protocol name.
	 * 
	 * @return the protocol name (always lowercase).
	 */
	public String getProtocol()
	{
		return protocol;
	}

	/**
	 * Get the qualified name of the JNDI naming provider class.
	 * 
	 * @return a fully qualified Java class name or java identifier.
	 */
	public String getProvider()
	{
		return provider;
	}

	/**
	 * Get the JNDI naming provider class.
	 * 
	 * @return a loaded class or null.
	 */
	public Class<?> getProviderAsClass()
	{
		return assertClass(getProvider());
	}

	/**
	 * Get the number of tries before giving up the LDAP service.
	 * 
	 * @return the retry count.
	 */
	public int getRetryCount()
	{
		return retries;
	}

	/**
	 * Get the scope name (one, sub or base).
	 * 
	 * @return the scope name.
	 */
	public String getScope()
	{
		return scope;
	}

	/**
	 * Get the scope value of the current URL object.
	 * 
	 * @return SearchControls.SCOPE_*, or -1 if unknown
	 * @see javax.naming.directory.SearchControls#ONELEVEL_SCOPE
	 * @see javax.naming.directory.SearchControls#SUBTREE_SCOPE
	 * @see javax.naming.directory.SearchControls#OBJECT_SCOPE
	 */
	public int getScopeAsInt()
	{
		String s = getScope();
		// Values match SearchControls: OBJECT_SCOPE 0, ONELEVEL_SCOPE 1, SUBTREE_SCOPE 2.
		if ("sub".equals(s))
			return 2;
		else if ("base".equals(s))
			return 0;
		else if ("one".equals(s))
			return 1;
		else
			return -1;
	}

	/**
	 * If true, use binary operation when using attribute ops. If false, not.
	 * Defaults to getVersion() != 2 unless set explicitly.
	 * 
	 * @return if supports binop
	 */
	public boolean isBinops()
	{
		// Until set explicitly, this follows later version changes.
		return binops != null ? binops : getVersion() != 2;
	}

	/**
	 * @return if supports binop
	 * @see #isBinops()
	 */
	public boolean getSupportsBinaryOps()
	{
		return isBinops();
	}

	/**
	 * If true, assume the server supports binary searches.
	 * Defaults to getVersion() != 2 unless set explicitly.
	 * 
	 * @return if supports binsearch
	 */
	public boolean isBinsearch()
	{
		return binsearch != null ? binsearch : getVersion() != 2;
	}

	/**
	 * @return if supports binsearch
	 * @see #isBinsearch()
	 */
	public boolean getSupportsBinarySearch()
	{
		return isBinsearch();
	}

	/**
	 * get connection timeout for the LDAP server.
	 * 
	 * @return seconds
	 */
	public int getTimeout()
	{
		return timeout;
	}

	/**
	 * Get protocol version.
	 * 
	 * @return 2 or 3.
	 */
	public int getVersion()
	{
		return version;
	}

	/**
	 * Split a comma-separated list into its distinct items.
	 * 
	 * @param commaSeparatedList a comma-separated list
	 * @return the distinct items, or null for a null or empty list
	 */
	protected String[] parseList(String commaSeparatedList)
	{
		String[] array = null;
		// Duplicates are dropped and order is not kept. Empty items such as in "a,,b" are skipped,
		// and items are not trimmed. For example, "cn,mail,cn" gives two items in any order.
		if (commaSeparatedList != null && commaSeparatedList.length() != 0)
		{
			Set<String> set = new HashSet<String>();
			StringTokenizer tok = new StringTokenizer(commaSeparatedList, ",");
			while (tok.hasMoreElements())
			{
				set.add(tok.nextToken());
			}
			array = new String[set.size()];
			set.toArray(array);
		}
		return array;
	}

	/**
	 * Parse an RFC 2255 LDAP URL.
	 * 
	 * @param rfc2225String
	 * @throws MalformedURLException
	 */
	protected void parseUrl(String rfc2225String) throws MalformedURLException
	{
		String url = rfc2225String;

		// Scheme match ignores case. The port is reset to the scheme default, so an explicit port
		// below overrides it.
		if (url.toLowerCase().startsWith("ldap://"))
		{
			setProtocol("ldap");
			setPort(theLdapPort);
		}
		else if (url.toLowerCase().startsWith("ldaps://"))
		{
			setProtocol("ldaps");
			setPort(theLdapsPort);
		}
		else { throw new MalformedURLException("unknown protocol"); }
		int schemeIndex = url.indexOf("://");
		if (schemeIndex < 0) throw new MalformedURLException("no ://");

		url = url.substring(schemeIndex + 3);
		int index;
		// Without a '/', the rest is only host[:port] and every other field keeps its default.
		String hostport = (index = url.indexOf('/')) < 0 ? url : url.substring(0, index);
		int position;
		// "host:" parses an empty port and fails as a bad port number. A leading ':' leaves the
		// host empty and the default port.
		setHost((position = hostport.indexOf(':')) < 0 ? hostport : hostport.substring(0, position));
		try
		{
			if (position > 0)
			{
				setPort(Integer.parseInt(hostport.substring(position + 1)));
			}

		}
		catch (NumberFormatException nfe)
		{
			throw new MalformedURLException("bad port number");
		}

		// Looked up before the extensions are read, so an explicit version= extension wins over
		// the registered version.
		LdapDirectoryProperties props = LdapDirectoryProperties.forUrl(getBaseUrl());

		if (props != null) setVersion(props.getLdapVersion());

		if (index < 0) return;

		final int baseDn = 0, attributes = 1, scope = 2, filter = 3, extensions = 4;

		url = url.substring(index + 1);

		// Split into baseDn, attributes, scope, filter and extensions
		StringTokenizer tok = new StringTokenizer(url, "?", true);
		String[] tokens = new String[5];
		index = 0;
		while (tok.hasMoreTokens())
		{
			String t = tok.nextToken();
			if ("?".equals(t))
			{
				// At most four '?' separators (five fields). The error message carries the rest of
				// the URL.
				if (++index >= 5)
				{
					throw new MalformedURLException("extra stuff at end of URL : ?"
							+ (tok.hasMoreElements() ? tok.nextToken("\n") : ""));
				}
			}
			else
			{
				tokens[index] = t;
			}
		}

		if (tokens[baseDn] != null)
		{
			try
			{
				// A bad %-escape makes decode throw, which is reported as a bad base DN.
				setBaseDn(URLDecoder.decode(tokens[baseDn], theUtf8Encoding));
			}
			catch (Exception e)
			{
				throw new MalformedURLException("Bad Base DN : " + tokens[baseDn]);
			}
		}

		if (tokens[scope] != null)
		{
			try
			{
				setScope(URLDecoder.decode(tokens[scope], theUtf8Encoding));
			}
			catch (Exception e)
			{
				throw new MalformedURLException("Bad scope : " + tokens[scope]);
			}
		}

		if (tokens[filter] != null)
		{
			try
			{
				String f = URLDecoder.decode(tokens[filter], theUtf8Encoding);
				// The inner exception is caught by the catch below, so the caller sees "Bad filter
				// : " with the raw token.
				if (f.startsWith("(") && f.endsWith(")"))
				{
					setFilter(f);
				}
				else
				{
					throw new MalformedURLException("Bad filter (no wrapping parentheses) : " + f);
				}
			}
			catch (Exception e)
			{
				throw new MalformedURLException("Bad filter : " + tokens[filter]);
			}
		}

		if (tokens[extensions] != null)
		{
			// Never null here, since the token is non-null and non-empty.
			String[] extArray = parseList(tokens[extensions]);
			for (index = 0; index < extArray.length; index++)
			{
				String ext = extArray[index];
				boolean critical = false;
				if (ext.startsWith("!"))
				{
					critical = true;
					ext = ext.substring(1);
				}
				String key = (position = ext.indexOf('=')) < 0 ? ext : ext.substring(0, position);
				// A key without '=' gets a null value. Decoding null throws, the catch keeps it
				// null, and setters that need a value then fail as a bad extension.
				String value = position < 0 ? null : ext.substring(position + 1);

				try
				{
					value = URLDecoder.decode(value, theUtf8Encoding);
				}
				catch (Exception e)
				{
				} // keep the value as is

				// Keys are matched case-insensitively after trimming; values are not trimmed.
				key = key.toLowerCase().trim();
				try
				{
					if (key.equals(theBindName))
					{
						setBindName(value);
					}
					else if (key.equals(theBindName2)) // for auth
					{
						setBindName(value);
					}
					else if (key.equals(thePassword))
					{
						setPassword(value);
					}
					else if (key.equals(theAuthMode))
					{
						setAuthMode(value);
					}
					else if (key.equals(theVersion))
					{
						setVersion(Integer.parseInt(value));
					}
					else if (key.equals(theCompatibilityMode))
					{
						setCompatibilityMode(assertBoolean(value));
					}
					else if (key.equals(theRetryCount))
					{
						setRetryCount(Integer.parseInt(value));
					}
					else if (key.equals(theTimeout))
					{
						setTimeout(Integer.parseInt(value));
					}
					else if (key.equals(theProvider))
					{
						setProvider(value);
					}
					else if (key.equals(theBinarySearch))
					{
						setSupportsBinarySearch(assertBoolean(value));
					}
					else if (key.equals(theBinaryOps))
					{
						setSupportsBinaryOps(assertBoolean(value));
					}
					else if (critical)
					{
						// Unknown keys without '!' are silently ignored.
						throw new MalformedURLException("Non-supported critical extension " + key);
					}
				}
				catch (MalformedURLException m)
				{
					// Rethrown as is so the critical-extension message is not rewrapped.
					throw m;
				}
				catch (Exception e)
				{
					throw new MalformedURLException("Bad extension " + key + " : " + e.getMessage());
				}
			}
		}

		// Grab the attributes from the URL
		setAttributes(tokens[attributes]);
	}

	/**
	 * Set the list of attributes of the LDAP request.
	 * 
	 * @param commaSeparatedList a comma-separated list of attributes.
	 */
	public void setAttributes(String commaSeparatedList)
	{
		attributes = parseList(commaSeparatedList);
	}

	/**
	 * Set the LDAP authentication mode.
	 * 
	 * @param authMode the authentication mode, e.g. "simple"
	 */
	public void setAuthMode(String authMode)
	{
		assertValueInList(authMode, theAuthModeSet);
		this.authmode = authMode;
	}

	/**
	 * Set the base DN.
	 * <p>
	 * The base DN is the directory tree node from where the LDAP entries are
	 * searched.
	 * </p>
	 * 
	 * @param baseDn the base DN.
	 */
	public void setBaseDn(String baseDn)
	{
		// null is stored as "", so getBaseDn() never returns null.
		basedn = baseDn != null ? baseDn : "";
	}

	/**
	 * Set the DN used to authenticate the LDAP connection.
	 * 
	 * @param bindDn the bind DN, or null for an anonymous connection
	 */
	public void setBindName(String bindDn)
	{
		bindname = bindDn;
	}

	/**
	 * Set the server host name.
	 * 
	 * @param newHost a host name or IP.
	 */
	public void setHost(String newHost)
	{
		host = newHost;
	}

	/**
	 * Set the password.
	 * 
	 * @param newPassword
	 */
	public void setPassword(String newPassword)
	{
		password = newPassword;
	}

	/**
	 * Set the port number.
	 * 
	 * @param port a port number.
	 */
	public void setPort(int port)
	{
		this.port = port;
	}

	/**
	 * Set the protocol name.
	 * 
	 * @param protocol a protocol name (it is always lowercase).
	 */
	public void setProtocol(String protocol)
	{
		assertValueInList(protocol, theProtocolSet);
		this.protocol = protocol;
	}

	/**
	 * Set the JNDI naming provider class.
	 * 
	 * @param provider a loaded class.
	 * @see LdapURL#setProvider(String)
	 */
	public void setProvider(Class<?> provider)
	{
		setProvider(provider.getName());
	}

	/**
	 * Set or replace the qualified name of the JNDI naming provider class.
	 * 
	 * @param provider a qualified Java name.
	 */
	public void setProvider(String provider)
	{
		// The class must be loadable when set, not only when used.
		if (assertClass(provider) == null) throw new IllegalArgumentException("Provider class not found : " + provider);
		this.provider = provider;
	}

	/**
	 * Set the number of tries before giving up the LDAP lookup.
	 * 
	 * @param value the retry count.
	 */
	public void setRetryCount(int value)
	{
		retries = value;
	}

	/**
	 * Set the scope name.
	 * 
	 * @param scope one, sub or base.
	 */
	public void setScope(String scope)
	{
		assertValueInList(scope, theScopeSet);
		this.scope = scope;
	}

	/**
	 * Override the assumption that the LDAP server supports binary
	 * modification operations.
	 * 
	 * @param value if the server supports binary transfers
	 */
	public void setSupportsBinaryOps(boolean value)
	{
		binops = value;
	}

	/**
	 * Override the assumption that the LDAP server supports binary search
	 * operations.
	 * 
	 * @param value if the server supports binary searches
	 */
	public void setSupportsBinarySearch(boolean value)
	{
		binsearch = value;
	}

	/**
	 * Set connection timeout for the LDAP server.
	 * 
	 * @param seconds
	 */
	public void setTimeout(int seconds)
	{
		timeout = seconds;
	}

	/**
	 * Set protocol version.
	 * 
	 * @param version protocol version.
	 */
	public void setVersion(int version)
	{
		// Only 2 or 3 are accepted.
		assertValueInList(String.valueOf(version), theVersionSet);
		this.version = version;
	}

	/**
	 * The String representation of this URL is rebuilt. The output string will
	 * always be in the same order of the extension options. The port number is
	 * always included.
	 * 
	 * @return this LDAP URL or the ex as a string.
	 * @see Exception#toString()
	 */
	public String toString()
	{
		try
		{
			return toUrlString();
		}
		catch (UnsupportedEncodingException e)
		{
			// Encoding failure yields the exception text instead of a URL.
			return e.toString();
		}
	}

	/**
	 * The String representation of this URL is rebuilt. The output string will
	 * always be in the same order of the extension options. The port number is
	 * always included.
	 * 
	 * @return this LDAP URL as a string.
	 * @throws UnsupportedEncodingException if the encoding is not supported
	 */
	public String toUrlString() throws UnsupportedEncodingException
	{
		String url;
		url = getProtocol() + "://" + getHost() + ":" + getPort() + "/" + getBaseDn().replace("%", "%25").replace("+", "%2B") + "?" + (getAttributes() == null ? "" : getAttributes()) + "?" //
				+ getScope() + "?" + (getFilter() == null ? "" : URLEncoder.encode(getFilter(), theUtf8Encoding)) + "?";

		String extensions = "" + (getBindName() == null ? "" : "," + theBindName + "=" + URLEncoder.encode(getBindName(), theUtf8Encoding)) //
				+ (getPassword() == null ? "" : "," + thePassword + "=" + URLEncoder.encode(getPassword(), theUtf8Encoding)) //
				+ (getAuthMode() == null ? "" : "," + theAuthMode + "=" + URLEncoder.encode(getAuthMode(), theUtf8Encoding)) //
				+ "," + theVersion + "=" + getVersion() //
				+ "," + theCompatibilityMode + "=" + getCompatibilityMode() //
				+ "," + theRetryCount + "=" + getRetryCount() //
				+ "," + theTimeout + "=" + getTimeout() //
				+ (getProvider() == null ? "" : "," + theProvider + "=" + URLEncoder.encode(getProvider(), theUtf8Encoding)) //
				+ "," + theBinarySearch + "=" + getSupportsBinarySearch() //
				+ "," + theBinaryOps + "=" + getSupportsBinaryOps();

		// Drops the leading comma. The list is never empty because the version is always written.
		url += extensions.substring(1);
		return url;
	}
}
