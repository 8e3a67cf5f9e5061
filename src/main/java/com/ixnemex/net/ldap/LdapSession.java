/*
 * Runs LDAP reads, searches, creates and attribute changes against one JNDI directory context,
 * guarding each attempt with a WatchDog on the calling thread. Each retry loop follows the same
 * steps: call reconnect(), start the WatchDog, make the call, then let mayNeedToReconnect either
 * absorb a communication failure or rethrow the exception, and cancel the WatchDog in finally.
 * myConnectState is the shared state that decides which thread swaps in a new context from
 * LdapSessionFactory. On a version 3 server that rejects the ;binary name suffix, creates,
 * modifications and attribute reads are retried without it. The matching LdapURL flag is then
 * flipped and registered with LdapDirectoryProperties, and getAttributesFromString builds an
 * Attributes set from a newline-separated text form.
 */
package com.ixnemex.net.ldap;

import com.ixnemex.security.util.Base64;
import com.ixnemex.security.util.HexConv;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.CommunicationException;
import javax.naming.InterruptedNamingException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ReferralException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributesException;
import javax.naming.directory.NoSuchAttributeException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

/**
 * Wraps a JNDI directory context for one LDAP URL, guarding each operation with
 * a client side time out and reconnecting after communication failures.
 * @see LdapSessionFactory
 */
public class LdapSession {
	/**
	 * Marks a line break inside values that start with BEGIN_PGP. Such values must fit on one line
	 * of the newline-separated text parsed by getAttributesFromString, and
	 * handlePGPNewLineReplacement turns each marker back into NEW_LINE.
	 */
	public static final String PGP_NEW_LINE_PLACEHOLDER = "%%";
	public static final String NEW_LINE = "\n";
	public static final String BEGIN_PGP = "-----BEGIN PGP";

	/**
	 * Name suffix asking for binary transfer; depending on the LdapURL binary-ops and
	 * binary-search flags it is kept, stripped or added.
	 */
	protected static final String theBinaryAttributeModifier = ";binary";
	/**
	 * Leading marker that getAttributeValue compares byte by byte; when all five characters match,
	 * the rest of the value is read as hex text.
	 */
	protected static final char[] theHexEncodedAsn1 = { '{', 'A', 'S', 'N', '}' };
	/**
	 * Indexed by the DirContext modification codes ADD_ATTRIBUTE (1), REPLACE_ATTRIBUTE (2) and
	 * REMOVE_ATTRIBUTE (3) to name the operation in time-out messages; entry 0 only fills the gap.
	 */
	protected static final String[] theLdapOperationNames =
		{"N/A", "Add", "Replace", "Remove"};
	/**
	 * Shared context read by every operation right after reconnect(), which may replace it with
	 * the context of a newly obtained session.
	 */
	protected DirContext myContext;
	protected LdapURL myLdapURL;

	Logger log = Logger.getLogger(this.getClass().getName());

	/**
	 * Takes a context that is already open; no directory call is made here, only a debug log of
	 * the connection.
	 */
	protected LdapSession(LdapURL aConn, DirContext aContext) {
		myLdapURL = aConn;
		myContext = aContext;
		log.log(Level.FINE, "LDAP connection to {0} established, version={0,bean,version}, " +
				"base DN=\"{0,bean,baseDn}\"", new Object[] {aConn});
	}

	/**
	 * Adds one value to an existing or new attribute; the ;binary handling, retries and time out
	 * all come from modifyAttribute.
	 */
	public void addAttributeValue(String path, String attributeName, Object attributeValue) throws NamingException {
		modifyAttribute(DirContext.ADD_ATTRIBUTE, path, attributeName, attributeValue);
	}

	/**
	 * Closes the shared context under the client time out. A time out is logged and rethrown, and
	 * a session without a context returns at once.
	 */
	public void close() throws NamingException {
		if (myContext == null) return;
		// The InterruptedNamingException handler below treats an interruption of this thread as
		// the WatchDog time out; cancelTimeOut runs in finally on every exit.
		WatchDog wd = new WatchDog(Thread.currentThread(), myLdapURL.getTimeout());
		try {
			myContext.close();
		}
		catch(InterruptedNamingException e) {
			log.log(Level.WARNING, "LDAP {0} operation on \"{1}\" at {2} triggered client time out after {3,bean,timeout} seconds",
				new Object[] {"Close", "(N/A)", myLdapURL.getBaseUrl(), myLdapURL});
			throw e;
		}
		finally {
			wd.cancelTimeOut();
		}
	}
	/**
	 * Closes a context and swallows any NamingException, so a failed close does not replace the
	 * result or exception of the surrounding operation.
	 */
	private void close(DirContext ctx) {
		try {
			if (ctx != null) {
				ctx.close();
			}
		}
		catch (NamingException e) {

		}
	}

	/**
	 * Creates the entry at path with the given attributes, retrying communication failures up to
	 * the LdapURL retry count. On a version 3 server still marked as supporting binary ops, an
	 * InvalidAttributesException leads to one more try with the ;binary suffix taken off an
	 * attribute name.
	 */
	public void createObject(Attributes attributes, String path ) throws NamingException {
		try {
			// mayNeedToReconnect uses up one attempt per communication failure. With a retry count
			// of 2 it sees 2, then 1, then 0, so the third failure is rethrown after three tries,
			// while any other NamingException is rethrown on the first try.
			int attempts = myLdapURL.getRetryCount();
			DirContext context = null;
			for(;;) {
				reconnect();
				WatchDog wd = new WatchDog(Thread.currentThread(), myLdapURL.getTimeout());
				try {
					LdapName ldapn = new LdapName(path);

					context = myContext.createSubcontext(ldapn, attributes);
					break;
				}
				catch(NamingException e) {
					mayNeedToReconnect(e, attempts--);
				}
				finally {
					wd.cancelTimeOut();
					// The subcontext from createSubcontext is never handed to the caller, so it is
					// closed on each pass; while it is still null, close(DirContext) skips it.
					close(context);
				}
			}
		}
		catch(InterruptedNamingException e) {
			log.log(Level.WARNING, "LDAP {0} operation on \"{1}\" at {2} triggered client time out after {3,bean,timeout} seconds",
				new Object[] {"Create", path, myLdapURL.getBaseUrl(), myLdapURL});
			throw e;
		}
		catch(InvalidAttributesException i) {
			// Stays true unless the retry without the suffix succeeds, so in every other case the
			// first InvalidAttributesException reaches the caller.
			boolean doThrow = true;
			if (myLdapURL.getVersion() == 3 && myLdapURL.getSupportsBinaryOps()) {
				//since we have structural modifications to the attributes collection
				// we need another loop
				boolean hasBinary = false;
				NamingEnumeration<?> e = attributes.getAll();
				// The loop stops once hasBinary is set, so only the first attribute whose ID has
				// the suffix after position 0 is rebuilt. For example, userCertificate;binary has
				// the suffix at index 15 and becomes userCertificate with all its values copied.
				while (!hasBinary && e.hasMore()) {
					Attribute attr = (Attribute)e.next();
					int index =attr.getID().indexOf(theBinaryAttributeModifier);
					if (index > 0) {
						//any attribute containing the binary modifier must be taken out!
						hasBinary = true;
						attributes.remove(attr.getID());
						Attribute newAttr = new BasicAttribute(attr.getID().substring(0, index));
						NamingEnumeration<?> n = attr.getAll();
						while (n.hasMore()) newAttr.add(n.next());
						attributes.put(newAttr);
					}
				}
				if (hasBinary) {
					try {
						// Cleared before the recursive call so that a second
						// InvalidAttributesException fails the version 3 check there and is
						// rethrown instead of handled again; if the retry fails, the flag is set
						// back to true.
						myLdapURL.setSupportsBinaryOps(false);
						createObject(attributes, path);
						log.log(Level.FINE, "Looks like LDAP server at {0} does not support the ;binary control when modifying data.",
							myLdapURL.getBaseUrl());
						// The changed flag is registered only after the create without the suffix
						// has succeeded.
						LdapDirectoryProperties.registerCurrentSettings(myLdapURL);
						doThrow = false;
					}
					catch (NamingException ne) {
						myLdapURL.setSupportsBinaryOps(true);
						throw ne;
					}
				}
			}
			if (doThrow) throw i;
		}
	}

	/**
	 * Removes just the given value of the attribute through modifyAttribute, with the same ;binary
	 * fallback.
	 */
	public void deleteAttributeValue(String path, String attributeName, Object attributeValue) throws NamingException {
		modifyAttribute(DirContext.REMOVE_ATTRIBUTE, path, attributeName, attributeValue);
	}

	/**
	 * Reads all attributes of the entry at path; a null path becomes the empty name, which is the
	 * context's own entry. A NullPointerException raised inside is logged and leads to a null
	 * return, as does nothing else.
	 */
	public Attributes getAttributes(String path) throws NamingException {
		try {
			int attempts = myLdapURL.getRetryCount();
			for(;;) {
				reconnect();
				WatchDog wd = new WatchDog(Thread.currentThread(), myLdapURL.getTimeout());
				try {
					LdapName ldapn = new LdapName(path == null ? "" : path);

					return myContext.getAttributes(ldapn);
				}
				catch(NamingException e) {
					mayNeedToReconnect(e, attempts--);
				}
				finally {
					wd.cancelTimeOut();
				}
			}
		}
		catch(InterruptedNamingException e) {
			log.log(Level.WARNING, "LDAP {0} operation on \"{1}\" at {2} triggered client time out after {3,bean,timeout} seconds",
				new Object[] {"Search", path, myLdapURL.getBaseUrl(), myLdapURL});
			throw e;
		}
		catch (NullPointerException e) {
			log.log(Level.WARNING,
				"Unable to retrieve data for path \"{0}\", attribute filter \"{1}\" from LDAP server at {3}, message : {2}",
				new Object[] {path, null, "<null>", myLdapURL.getBaseUrl()});
		}
		return null;
	}
	/**
	 * Parses lines split on newlines, where empty lines are skipped by the tokenizer. The first
	 * line lists object classes, and each later line is name=value with the name lower-cased. A
	 * multivaluestart line opens a block that a multivalueend line closes. Values of names ending
	 * in ;binary are Base64-decoded. The set ignores name case, and a null input gives an empty
	 * set.
	 */
	public Attributes getAttributesFromString(String attributes) {
		Attributes myAttributes = new BasicAttributes(true);
		if (attributes == null) {
			return myAttributes;
		}
		StringTokenizer st = new StringTokenizer(attributes, NEW_LINE);
		String subString = st.nextToken();
        Attribute objclass = createObjectClassAttribute(subString);
        myAttributes.put(objclass);
		while(st.hasMoreElements()) {
			String subset = st.nextToken();
			StringTokenizer attrStr = new StringTokenizer(subset, "=");
			// The name is the text before the first '=', and the value keeps its case and any
			// further '='. For example, the line cn=a=b yields name cn and value a=b.
			String attribute1 = attrStr.nextToken().toLowerCase();
			Object value = subset.substring(attribute1.length() + 1);

			// The start marker, like every line after the first, needs an '=' after its name,
			// because value is cut from it before this test. For example, the lines
			// multivaluestart=, member=u1, member=u2, multivalueend give one attribute member with
			// values u1 and u2.
			if (attribute1.startsWith("multivaluestart")) {
				String keyAndValue = st.nextToken();
				if (keyAndValue.toLowerCase().startsWith("multivalueend")) {
					//do nothing;
					continue;
				}
				StringTokenizer attrString = new StringTokenizer(keyAndValue, "=");
				String multiKey = attrString.nextToken().toLowerCase();
				Attribute multiValueAttr = new BasicAttribute(multiKey);
				value = keyAndValue.substring(multiKey.length() + 1);
				multiValueAttr.add(value);
				keyAndValue = st.nextToken();
				while (!keyAndValue.toLowerCase().startsWith("multivalueend")) {
					// Every line in the block is cut at the first line's key length plus one, so
					// the lines are expected to repeat that same key.
					value = keyAndValue.substring(multiKey.length() + 1);
					multiValueAttr.add(value);
					keyAndValue = st.nextToken();
				}
				myAttributes.put(multiValueAttr);
				continue;
			}

			// The decoded value is a byte array; the suffix stays on the name only while the
			// LdapURL reports binary-ops support, matching what modifyAttribute sends.
			if (attribute1.endsWith(theBinaryAttributeModifier)) {
				value = Base64.decode(((String)value).getBytes());
				if (!myLdapURL.getSupportsBinaryOps()) attribute1 = attribute1.substring(0, attribute1.indexOf(theBinaryAttributeModifier));
			}
			// Only String values can be changed here, so decoded binary values pass through as
			// they are.
			value = this.handlePGPNewLineReplacement(value);

			myAttributes.put(attribute1,value);
		}
		return myAttributes;

	}

    /**
     * Splits on semicolons and skips empty parts, so top;person;;x gives the object classes top,
     * person and x.
     */
    private Attribute createObjectClassAttribute(String subString) {
        StringTokenizer classes = new StringTokenizer(subString, ";");
        Attribute objclass = new BasicAttribute("objectclass");
        while (classes.hasMoreTokens()) {
            objclass.add(classes.nextToken());
        }
        return objclass;
    }    
    

	/*
	 * now we check to see if there is an encoded newline string ( %% ) and if so
	 * we need to replace it for the openpgp attributes
	 */
	private Object handlePGPNewLineReplacement(Object value) {
		// Only values that begin with the armor header are rewritten, and every %% in them becomes
		// a newline.
		if (value instanceof String && ((String)value).startsWith(BEGIN_PGP)) {
			value = ((String)value).replace(PGP_NEW_LINE_PLACEHOLDER, NEW_LINE);							
		}
		return value;
	}

	/**
	 * Returns the first value of one attribute of the entry found by listLdapObject, or null. When
	 * binary is wanted and binary search is enabled, the name is requested with the suffix and
	 * looked up under both forms. If that finds nothing on a version 3 server, a plain retry that
	 * succeeds turns binary search off for this URL.
	 */
	public Object getAttributeValue(String path, String attribute, boolean getBinary) throws NamingException {
		Object answer = null;
		// For example, with getBinary set and binary search enabled, jpegPhoto is requested as
		// jpegPhoto;binary.
		String requested = myLdapURL.getSupportsBinarySearch() && getBinary ? attribute + theBinaryAttributeModifier : attribute;
		NamingEnumeration<SearchResult> ne = listLdapObject(path, requested);
		// listLdapObject returns null after any failure, so a null enumeration is handled the same
		// way as no match.
		if (ne != null && ne.hasMore()) {
			try {
				Attributes attrs = ne.next().getAttributes();
				if (attrs.get(attribute) != null) {
					answer = attrs.get(attribute).get();
				}
				else if (attrs.get(attribute + theBinaryAttributeModifier) != null) {
					answer = attrs.get(attribute + theBinaryAttributeModifier).get();
				}
			}
			finally {
				ne.close();
			}
		}
		else if (myLdapURL.getVersion() == 3) {
			if (getBinary && myLdapURL.getSupportsBinarySearch()) {
				//we can give it a second shot, next time we won't bother
				try {
					// getBinary is false in this call, so the fallback runs at most once and the
					// recursion stops here.
					answer = getAttributeValue(path, attribute, false);
					if (answer != null){
						myLdapURL.setSupportsBinarySearch(false);
						log.log(Level.INFO, "Looks like LDAP server at {0} doesn''t support the "
							+ ";binary control when listing attributes.", myLdapURL.getBaseUrl());
						LdapDirectoryProperties.registerCurrentSettings(myLdapURL);
					}
				}
				catch (NamingException nex) {
					answer = null;
					log.log(Level.WARNING,
						"Unable to retrieve data for path \"{0}\", attribute filter \"{1}\" from LDAP server at {3}, message : {2}",
						new Object[] {path, attribute, getRootCause(nex), myLdapURL.getBaseUrl()});
				}
			}
		}
		// if we *wanted* to really handle binary objects
		if (answer != null) {
			// Reached when binary data was wanted but the suffix was not used, which includes the
			// fallback that has just cleared the flag. The server may then return text, so only
			// byte arrays and Strings are accepted.
			if (getBinary && !myLdapURL.getSupportsBinarySearch()) {
				if (!(answer instanceof byte[]) && !(answer instanceof String)) {
					NamingException n = new NamingException("LDAP object of unexpected class " + answer.getClass().getName() + " returned");
					log.log(Level.WARNING,
						"Unable to retrieve data for path \"{0}\", attribute filter \"{1}\" from LDAP server at {3}, message : {2}",
						new Object[] {path, attribute, n.getMessage(), myLdapURL.getBaseUrl()});
					throw n;
				}
				int len = theHexEncodedAsn1.length;
				int i;
				// A String is turned into bytes with the platform default charset before the
				// marker check.
				byte[] b = answer instanceof byte[] ? (byte[])answer : ((String)answer).getBytes();
				// i reaches len only when all five leading bytes match the marker, so values
				// shorter than five bytes are left as they are.
				for (i=0; i<len && i<b.length && b[i] == theHexEncodedAsn1[i]; i++);
				if (i == len) {
					// is obviously encoded
					answer  = HexConv.toByteArray(new String(b, len, b.length-len));
				}
			}
		}
		return answer;
	}

	/**
	 * Follows the root-cause chain while each link is a NamingException and returns the message of
	 * the last cause reached. If there is no cause, it returns the exception's own message.
	 */
	protected static String getRootCause(NamingException e) {
		String msg = e.getMessage();
		for (Throwable t = e.getRootCause(); t != null; t = t instanceof NamingException ? ((NamingException)t).getRootCause() : null) {
			msg = t.getMessage();
		}
		return msg;
	}

	/**
	 * Outside compatibility mode, or when no settings are known, the names pass unchanged.
	 * Otherwise they are lower-cased and adjusted to the server's binary-search support. With
	 * support, {cn, photo;binary} becomes {cn, cn;binary, photo;binary}; without it, the same list
	 * becomes {cn, photo}.
	 */
	protected String[] handleSearchAttributes(String path, String filter, SearchControls sc) throws NamingException {
		String[] attributes = sc.getReturningAttributes();
		if (!myLdapURL.getCompatibilityMode()) return attributes;
		LdapDirectoryProperties props = handleSearchAttributesInner(path, filter, sc);
		if (props == null) return attributes;
		boolean supportsSearch = props.getLdapSearchSupportsBinary();
		List<String> attrs = new ArrayList<String>();
		for (int i=0; i<attributes.length; i++) {
			String attrName = attributes[i].toLowerCase(), binaryName = null;
			boolean hasBinary = attrName.endsWith(theBinaryAttributeModifier);
			if (!supportsSearch && hasBinary) attrName = attrName.substring(0, attrName.indexOf(theBinaryAttributeModifier));
			if (supportsSearch && !hasBinary) binaryName = attrName +theBinaryAttributeModifier;
			attrs.add(attrName);
			if (binaryName != null) attrs.add(binaryName);
		}
		return attrs.toArray(new String[attrs.size()]);
	}

	/**
	 * Returns the cached settings for the server. Without a cache entry, it probes by searching
	 * first with the current binary-search flag and then with the opposite one, and keeps the
	 * first setting that returns an entry with at least one attribute. It returns null if neither
	 * does. Synchronized so that concurrent first searches on this session run only one probe.
	 */
	protected synchronized LdapDirectoryProperties handleSearchAttributesInner(String path, String filter, SearchControls sc) throws NamingException {
		LdapDirectoryProperties props = LdapDirectoryProperties.forUrl(myLdapURL.getBaseUrl());
		if (props != null) return props;
		boolean setting = myLdapURL.getSupportsBinarySearch();
		boolean originalSetting = setting, success = false;
		for (int i=0; !success && i<2; i++) {
			myLdapURL.setSupportsBinarySearch(setting);
			// Registering before the search matters: the nested search calls
			// handleSearchAttributes again, which now finds these settings instead of starting
			// another probe.
			props = LdapDirectoryProperties.registerCurrentSettings(myLdapURL);
			NamingEnumeration<?> ne = null;
			try {
				ne = search(path, filter, sc).getNamingEnumeration();
				SearchResult sr = (ne.hasMore() ? (SearchResult)ne.next() : null);
				if (sr != null && sr.getAttributes().size() > 0) {
					if (!setting) log.log(Level.INFO, "Looks like LDAP server at {0} doesn''t support the "
						+ ";binary control when listing attributes.", myLdapURL.getBaseUrl());
					success = true;
				}
			}
			finally {
				if (ne != null) {
					try { ne.close(); }
					catch (Exception e) {}
				}
				// A failed try, or an exception from the search, removes the registration and
				// restores the original flag before the exception or the next try continues.
				if (!success) {
					LdapDirectoryProperties.unregisterForUrl(myLdapURL.getBaseUrl());
					myLdapURL.setSupportsBinarySearch(originalSetting);
					props = null;
				}
			}
			setting = !setting;
		}
		return props;
	}

	/**
	 * Splits a path such as cn=a,ou=b at the first comma and searches one level below ou=b,
	 * passing cn=a as the filter expression. A path without a comma after position 0 is searched
	 * with object scope. Any NamingException, time outs included, ends in a logged warning and a
	 * null return.
	 */
	public NamingEnumeration<SearchResult> listLdapObject(String path, String attributeFilter) {
		String objectName = path = path == null || path.length() == 0 ? "" : path;
		int scope = SearchControls.OBJECT_SCOPE;
		if (path.length() > 0){
			int index = path.indexOf(',');
			if (index > 0) {
				objectName = path.substring(0, index);
				path = path.substring(index+1);
				scope = SearchControls.ONELEVEL_SCOPE;
			}
		}
		SearchControls sc = new SearchControls();
		sc.setSearchScope(scope);
		if (attributeFilter != null){
			sc.setReturningAttributes(new String[] {attributeFilter});
		}
		DirContext context = myContext;
		try {
			int attempts = myLdapURL.getRetryCount();
			for(;;) {
				DirContext previous = myContext;
				reconnect();
				// A referral context stays in use across reconnects; only a context that was the
				// old shared one is swapped for the new myContext.
				if (context == previous) context = myContext;
				// This loop repeats only after a referral, which costs no attempt. A retryable
				// failure sets done so that reconnect runs before the next try.
				for (boolean done=false; !done; ) {
					WatchDog wd = new WatchDog(Thread.currentThread(), myLdapURL.getTimeout());
					try {
						LdapName ldapn = new LdapName(path);
						return context.search(ldapn, objectName, null, sc);
					}
					catch(InterruptedNamingException e) {
						log.log(Level.WARNING, "LDAP {0} operation on \"{1}\" at {2} triggered client time out after {3,bean,timeout} seconds",
							new Object[] {"Search", path, myLdapURL.getBaseUrl(), myLdapURL});
						throw e;
					}
					catch(ReferralException re) {
						context = (DirContext)re.getReferralContext();
					}
					catch(NamingException e) {
						mayNeedToReconnect(e, attempts--);
						done = true;
					}
					finally {
						wd.cancelTimeOut();
					}
				}
			}
		}
		catch (NamingException e) {
			log.log(Level.WARNING,
				"Unable to retrieve data for path \"{0}\", attribute filter \"{1}\" from LDAP server at {3}, message : {2}",
				new Object[] {path, attributeFilter, getRootCause(e), myLdapURL.getBaseUrl()});
		}
		return null;
	}

	/**
	 * Returns normally, meaning retry, only for ServiceUnavailableException or
	 * CommunicationException while attemptsToReconnect is above zero; every other case rethrows e.
	 * For those two types the state is set to need a reconnect even when the attempts are used up,
	 * unless a reconnect is already under way.
	 */
	protected void mayNeedToReconnect(NamingException e, int attemptsToReconnect) throws NamingException {
		if (e instanceof ServiceUnavailableException || e instanceof CommunicationException) {
			synchronized (this) {
				if (myConnectState != theReconnecting) myConnectState = theNeedReconnect;
			}
			if (attemptsToReconnect > 0) {
				log.log(Level.WARNING, "Unable to talk to LDAP server, will retry. Message: {0}",
						new Object[] {getRootCause(e)});
				return;
			}
		}
		throw e;
	}

	/**
	 * Applies one add, replace or remove of a single value. The suffix is stripped up front when
	 * the server lacks binary ops. On a NoSuchAttributeException for a ;binary name on a version 3
	 * server, the flag is cleared and the call repeated, which strips the suffix. If that also
	 * fails, the flag returns to true and the original exception is thrown.
	 */
	protected void modifyAttribute(int ldapOperation, String path, String attributeName, Object attributeValue) throws NamingException {
		boolean isBinary = attributeName.endsWith(theBinaryAttributeModifier);
		if (isBinary && !myLdapURL.getSupportsBinaryOps()) {
			attributeName = attributeName.substring(0, attributeName.indexOf(theBinaryAttributeModifier));
		}
		// A case-insensitive set holding just this one name and value.
		Attributes attributes = new BasicAttributes(attributeName, attributeValue, true);
		try {
			int attempts = myLdapURL.getRetryCount();
			for(;;) {
				reconnect();
				WatchDog wd = new WatchDog(Thread.currentThread(), myLdapURL.getTimeout());
				try {
					LdapName ldapn = new LdapName(path);

					myContext.modifyAttributes(ldapn, ldapOperation, attributes);
					break;
				}
				catch(NamingException e) {
					mayNeedToReconnect(e, attempts--);
				}
				finally {
					wd.cancelTimeOut();
				}
			}
		}
		catch(InterruptedNamingException e) {
			log.log(Level.WARNING, "LDAP {0} operation on \"{1}\" at {2} triggered client time out after {3,bean,timeout} seconds",
				new Object[] {theLdapOperationNames[ldapOperation], path, myLdapURL.getBaseUrl(), myLdapURL});
			throw e;
		}
		catch(NoSuchAttributeException e) {
			boolean doThrow = true;
			if (myLdapURL.getVersion() == 3 && isBinary && myLdapURL.getSupportsBinaryOps()) {
				try {
					myLdapURL.setSupportsBinaryOps(false);
					modifyAttribute(ldapOperation, path, attributeName, attributeValue);
					log.log(Level.INFO, "Looks like LDAP server at {0} doesn''t support the "
						+ ";binary control when modifying data.", myLdapURL.getBaseUrl());
					LdapDirectoryProperties.registerCurrentSettings(myLdapURL);
					doThrow = false;
				}
				catch (NamingException ne) {
					myLdapURL.setSupportsBinaryOps(true);
				}
			}
			if (doThrow) throw e;
		}
	}

	/**
	 * Writes each attribute of the set to standard output, or <null> for a null set.
	 */
	public static void printAttributes(Attributes attr) {
		if (attr == null) {
			System.out.println("<null>");
		}
		else {
			printNamingEnumeration(attr.getAll());
		}
	}

	/**
	 * Prints one element per line. A NamingException during enumeration prints its root-cause
	 * message and stops the printing, and a null enumeration prints <null>.
	 */
	public static void printNamingEnumeration(NamingEnumeration<?> ne) {
		try {
			while(ne.hasMore()) {
				System.out.println(ne.next());
			}
		}
		catch (NullPointerException n) {
			System.out.println("<null>");
		}
		catch (NamingException nn) {
			System.out.println("Got " + getRootCause(nn));
		}
	}

	/**
	 * Returns at once while connected. The caller that finds the reconnect flag claims the work
	 * and gets a new session for the same LdapURL under a WatchDog. It then closes the old context
	 * and adopts the new one inside the lock. Any caller that finds another state waits on this
	 * object until the state is connected.
	 */
	protected synchronized void reconnect() throws NamingException {

		if (myConnectState == theConnected) return;
		boolean meWillDoIt = false;
		synchronized (this) {
			if (myConnectState == theNeedReconnect) {
				meWillDoIt = true;
				myConnectState = theReconnecting;
			}
		}
		if (!meWillDoIt) {
			// another thread is reconnecting, wait until it is done
			synchronized (this) {
				while (myConnectState != theConnected) {
					try {
						wait();
					}
					catch (InterruptedException e) {
					}
				}
			}
			return;
		}
		LdapSession newSession = null;
		//setup watchdog, we're connecting, too !
		WatchDog wd = new WatchDog(Thread.currentThread(), myLdapURL.getTimeout());
		try {
			newSession = LdapSessionFactory.getInstance().getSession(myLdapURL);
			synchronized(this) {
				close(myContext);
				myContext = newSession.myContext;
			}
		}
		catch(InterruptedNamingException e) {
			log.log(Level.WARNING, "LDAP {0} operation on \"{1}\" at {2} triggered client time out after {3,bean,timeout} seconds",
				new Object[] {"Reconnect", myLdapURL.getBaseDn(), myLdapURL.getBaseUrl(), myLdapURL});
			throw e;
		}
		finally {
			wd.cancelTimeOut();
			// Runs on success and on failure, so the state does not stay at reconnecting once this
			// method leaves; a later communication failure sets the flag again.
			myConnectState = theConnected;
		}
	}

	/**
	 * myConnectState values: mayNeedToReconnect sets need-reconnect, reconnect claims the work
	 * with reconnecting and ends with connected.
	 */
	protected static final int theNeedReconnect = 1, theReconnecting = 2, theConnected = 3;
	protected int myConnectState = theConnected;

	public void replaceAttribute(String path, String attributeName, Object attributeValue) throws NamingException {
		modifyAttribute(DirContext.REPLACE_ATTRIBUTE, path, attributeName, attributeValue);
	}

	/**
	  * Performs a LDAP search operation according to the defaults implied by
	  * the LDAP URL given on creation time.
	  * @return the search result
	  */
	public LdapResult search() throws NamingException {
		SearchControls sc = new SearchControls();
		sc.setSearchScope(myLdapURL.getScopeAsInt());
		// These names from the URL go through handleSearchAttributes in the four-argument search,
		// which may rewrite them.
		sc.setReturningAttributes(myLdapURL.getAttributesAsArray());
		return search(null, null, sc);
	}

	/**
	  * Performs a LDAP search operation using the scope of the LDAP URL given
	  * on creation time.
	  * @param path - the sub object to search from
	  * @param filter - the filter expression to use when searching
	  * @return the search result
	  */
	public LdapResult search(String path, String filter) throws NamingException {
		SearchControls sc = new SearchControls();
		sc.setSearchScope(myLdapURL.getScopeAsInt());
		return search(path, filter, sc);
	}

	/**
	  * Performs a LDAP search operation.
	  * @param path - the sub object to search from
	  * @param filter - the filter expression to use when searching
	  * @param sc - the SearchControls object to use when searching
	  * @return the search result
	  */
	public LdapResult search(String path, String filter, SearchControls sc) throws NamingException {
		return search(path, filter, sc, true);
	}
	/**
	 * Adjusts the returning names, defaults a null path to the empty name and a null filter to the
	 * LdapURL filter, then searches with the usual retry loop. A time out is logged and rethrown.
	 * Any other final NamingException is logged only when warnOnNamingException is set, and then
	 * rethrown.
	 */
	private LdapResult search(String path, String filter, SearchControls sc, boolean warnOnNamingException) throws NamingException {				
		if (sc.getReturningAttributes() != null)  {
			// The rewritten array is stored back into the caller's SearchControls, so a reused
			// object keeps the adjusted names.
			sc.setReturningAttributes(handleSearchAttributes(path, filter, sc));
		}
		path = (path == null) ? "" : path;	
		filter = (filter == null) ? myLdapURL.getFilter() : filter;
		try {
			int attempts = myLdapURL.getRetryCount();
			for(;;) {
				reconnect();
				WatchDog wd = new WatchDog(Thread.currentThread(), myLdapURL.getTimeout());
				try {
					LdapName ldapn = new LdapName(path);

					return new LdapResult(myContext.search(ldapn, filter, sc));
				}
				catch(NamingException e) {
					mayNeedToReconnect(e, attempts--);
				}
				finally {
					wd.cancelTimeOut();
				}
			}
		}
		catch (InterruptedNamingException e) {
			log.log(Level.WARNING, "LDAP {0} operation on \"{1}\" at {2} triggered client time out after {3,bean,timeout} seconds",
				new Object[] {"Search", path, myLdapURL.getBaseUrl(), myLdapURL});
			throw e;
		}
		catch (NamingException ne) {
			String base = myLdapURL.getBaseDn();
			base = base == null ? "" : base;
			// For example, path ou=people with base DN dc=ex is logged as ou=people,dc=ex, while
			// an empty path is logged as the empty string even when a base DN is set.
			base = path.length() == 0 ? "" : path + (base.length() > 0 
				? "," + base : "");
			if(warnOnNamingException) {
				log.log(Level.WARNING, "search: Unable to retrieve data for path \"{0}\", attribute filter \"{1}\" from LDAP server at {3}, message : {2}",
					new Object[] {base, filter, getRootCause(ne), myLdapURL.getBaseUrl()});
			}
			throw ne;
		}
	}	
	
	/**
	 * Searches the given object only, without its children.
	 * @param path the object to search
	 * @param filter the search filter
	 * @param warnOnNamingException indicates whether to log a warning if there is a NamingException
	 * @return the search result
	 * @throws NamingException 
	 */	
	public LdapResult searchBase(String path, String filter, boolean warnOnNamingException) throws NamingException {
		SearchControls sc = new SearchControls();
		// Object scope limits the search to the entry at path itself.
		sc.setSearchScope(SearchControls.OBJECT_SCOPE);	
		return search(path, filter, sc, warnOnNamingException);
	}
}
