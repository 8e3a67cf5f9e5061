/*
 * Base for loggers that turn management notifications into text lines, as set out by a config tree
 * layered over a default format. The constructor reads the encoding, the novalue placeholder, the
 * date pattern and the field template. It rewrites the template, turning commas inside braces into
 * underscores and %s into the line separator, and compiles it into a MessageFormat. formatFullText
 * formats through NotificationAsMap, whose get resolves each field key on demand. Subclasses
 * supply handleNotification, and the static init can layer site-wide defaults over the program
 * defaults.
 */
package com.ixnemex.mgmt.log;

import com.ixnemex.mgmt.Broadcaster;
import com.ixnemex.mgmt.ID2Notification;
import com.ixnemex.text.format.MessageFormat;
import com.ixnemex.util.config.tree.ConfigNode;
import com.ixnemex.util.config.tree.ConfigNodeWithDefault;

import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import se.jalrelin.javax.management.Notification;
import se.jalrelin.javax.management.NotificationListener;
import se.jalrelin.javax.management.ObjectName;

public abstract class Logger extends Broadcaster implements NotificationListener
{
	protected String myEncoding;
	protected String myNoValue;
	protected ConfigNode myFormat;
	protected SimpleDateFormat myDateFormat;
	protected boolean myRemoveCRs;
	protected boolean myRemoveGmt;
	protected String mySourceFormat;
	protected MessageFormat myMessageFormat;
	protected int myClassFill;
	protected int mySeverityFill;

	private static final String theEncoding = "encoding";
	private static final String theFormat = "format";
	private static final String theNoValue = "novalue";
	private static final String theRemoveCr = "removeCr";
	private static final String theFields = "fields";
	private static final String theDateFormat = "date";
	private static final String theRemoveGmt = theDateFormat + ".removegmt";
	private static final String theClassFill = "class.fill";
	private static final String theSeverityFill = "severity.fill";
	private static final String theSourceDisplay = "source";
	private static final String theDisplayName = "displayName";
	private static final String theFullSource = "full";
	private static final String theGMT = "GMT";
	protected static final String theDefaultEncoding = "ISO-8859-1";
	private static final String theDefaultNoValue = "-";
	
	/**
	 * Holds the built-in defaults filled in by the static block below; init(ConfigNode) may
	 * replace theDefaultLoggerFormat with a layered tree on top of it.
	 */
	protected static final ConfigNode theProgramDefaultLoggerFormat = new ConfigNode();
	protected static ConfigNode theDefaultLoggerFormat = theProgramDefaultLoggerFormat;

	private static final char theCharToReplaceCR = '/';
	private static final char theCommaDelimiterReplacement = '_';
	private static final String theFieldPropertiesDelimiter = "\\h*[;:]\\h*";
	private static final String theFieldFormatsDelimiter = "\\h*_\\h*";


	/**
	 * A read-only map view of one notification; only get is used to supply template field values.
	 */
	private static class NotificationAsMap extends AbstractMap<String, Object>
	{
		private Logger logger;
		private Notification notification;

		static private final Map<String, Function<NotificationAsMap, String>> formatters = new HashMap<> ();
		
		private NotificationAsMap(Logger l, Notification n)
		{
			this.logger = l;
			this.notification = n;
		}
		
		@Override
		public Set<java.util.Map.Entry<String, Object>> entrySet()
		{
			return null;
		}

		/**
		 * Applies a width spec "width_offset_max" with defaults -1, 0 and 0, where empty entries
		 * keep their default. "10__5" gives width 10, offset 0 and max 5. When every entry equals
		 * its default, the value is returned untouched, not even trimmed.
		 */
		private String calcWidth(String value, String formatStr)
		{
			String[] formats = formatStr.split(theFieldFormatsDelimiter);
			int[] wol = { -1, 0, 0};
			boolean notdefault = false;
			for (int i=0; i<formats.length && i<wol.length; ++i)
			{
				if (formats[i].isEmpty())
				{
					continue;
				}
				int v = Integer.parseInt(formats[i]);
				if (wol[i] != v)
				{
					notdefault = true;
					wol[i] = v;
				}
			}
			if (notdefault)
			{
				value = logger.calcWidth(value, wol[0], wol[1], wol[2]);
			}
			return value;
		}

		
		static
		{
			formatters.put("class", nam -> nam.logger.formatClass(nam.notification));
			formatters.put("date", nam -> nam.logger.formatTimeStamp(nam.notification));
			formatters.put("message", nam -> nam.logger.formatMessage(nam.notification));
			formatters.put("severity", nam -> nam.logger.formatSeverity(nam.notification));
			formatters.put("source", nam -> nam.logger.formatSource(nam.notification));
			formatters.put("thread", nam -> nam.logger.formatThread(nam.notification, ""));
			formatters.put("threadid", nam -> nam.logger.formatThread(nam.notification, "id"));
			formatters.put("threadname", nam -> nam.logger.formatThread(nam.notification, "name"));
			formatters.put("type", nam -> nam.notification.getType());
		}
		
		@Override
		public Object get(Object key)
		{
			// A key has up to three parts: name, width spec and default, split on ';' or ':'. The
			// limit of 3 keeps any further delimiters inside the default.
			String[] parts = ((String) key).split(theFieldPropertiesDelimiter, 3);
			String name = parts[0];
			String value = null;
			// A property of the notification takes priority over a built-in field of the same
			// name.
			if (notification instanceof ID2Notification)
			{
				value = ((ID2Notification) notification).getProperty(name);
			}
			if (value == null)
			{
				Function<NotificationAsMap, String> formatter = formatters.get(name);
				if (formatter != null)
				{
					value = formatter.apply(this);
				}
			}
			if (value == null && parts.length > 2)
			{
				// Nonstandard default: may be a {key} reference or a literal value
				String novalue = parts[2].trim();
				if (!novalue.isEmpty())
				{
					value = novalue;
					// With key "user:12:{source}", if the user field is missing, the source field
					// is looked up and then padded to 12.
					if (value.startsWith("{") && value.endsWith("}"))
					{
						value = value.substring(1, value.length()-1);
						value = (String) get(value);
					}
				}
			}
			if (value == null)
			{
				value = logger.myNoValue;
			}
			if (parts.length > 1 && !parts[1].isEmpty())
			{
				value = calcWidth(value, parts[1]);
			}
			return value;
		}
	}
	
	/**
	 * The program defaults produce "date class severity message" lines, with class and severity
	 * padded to 8 and "-" for missing values.
	 */
	static
	{
		theDefaultLoggerFormat.set(theEncoding, Logger.theDefaultEncoding);
		theDefaultLoggerFormat.set(theNoValue, theDefaultNoValue);
		ConfigNode format = new ConfigNode(theFormat, null);
		format.set(theRemoveCr, "false");
		format.set(theFields, "{" + theDateFormat + "} {class} {severity} {message}");
		format.set(theDateFormat, "yyyy-MM-dd HH:mm:ss.SSS");
		format.set(theRemoveGmt, "true");
		format.set(theClassFill, "8");
		format.set(theSeverityFill, "8");
		format.set(theSourceDisplay, theDisplayName);
		theDefaultLoggerFormat.addNode(format);
	}
	


	/**
	 * Leaves all format fields unset and passes only the simple class name to init.
	 */
	public Logger()
	{
		String name = getClass().getName();
		name = name.substring(name.lastIndexOf('.') + 1);
		init(name);
	}

	
	public Logger(ConfigNode config) throws NoSuchFieldException, IllegalArgumentException
	{
		config = new ConfigNodeWithDefault(config, theDefaultLoggerFormat);
		myEncoding = config.get(theEncoding, theDefaultEncoding);
		myNoValue = config.get(theNoValue, theDefaultNoValue);
		myFormat = config.getMandatoryNode(theFormat);
		myClassFill = myFormat.getInt(theClassFill, 8);
		
		myDateFormat = new SimpleDateFormat(myFormat.getMandatoryItem(theDateFormat));
		String fields = myFormat.getMandatoryItem(theFields);
		// Commas must be replaced before MessageFormat sees the template, so width parameters may
		// be written as "{message:20,0,10}", which becomes "{message:20_0_10}".
		fields = fieldCommaReplacementAndVerifyNumbers(fields);
		// A "%s" in the template becomes the platform line separator, so one notification can span
		// several lines.
		fields = fields.replace("%s", System.lineSeparator());
		myMessageFormat = new MessageFormat(fields);
		myRemoveCRs = myFormat.getBoolean(theRemoveCr, false);
		myRemoveGmt = myFormat.getBoolean(theRemoveGmt, true);
		mySeverityFill = myFormat.getInt(theSeverityFill, 8);
		mySourceFormat = myFormat.get(theSourceDisplay);
		init("Logger #" + config.getKey());
	}

	/**
	 * Scans each brace pair; any comma between the braces is replaced with '_' in a copy. The copy
	 * is created lazily, so a template without such commas is returned as given. Once the copy
	 * exists, each field's width spec is checked: more than three numbers or one that does not
	 * parse throws.
	 */
	private static String fieldCommaReplacementAndVerifyNumbers(String fields) throws IllegalArgumentException
	{
		char[] buff = null;
		int begin;
		int end = 0;
		// end carries over from the previous pass, so each search for '{' starts at the last
		// closing brace; the scan stops at a '{' that has no later '}'.
		while ((begin = fields.indexOf('{', end)) != -1 && (end = fields.indexOf('}', begin)) != -1)
		{
			int i = begin;
			while ((i=fields.indexOf(',', i+1)) != -1 && i < end)
			{
				if (buff == null)
				{
					buff = fields.toCharArray();
				}
				buff[i] = theCommaDelimiterReplacement;
			}
			
			if (buff != null)
			{
				String field = new String(buff, begin+1, end-begin-1);
				String[] parts = field.split(theFieldPropertiesDelimiter, 3);
				if (parts.length > 1)
				{
					String[] numbers = parts[1].split(theFieldFormatsDelimiter);
					if (numbers.length > 3)
					{
						throw new IllegalArgumentException("Too many format parameters in: " + field);
					}
					for (String number : numbers)
					{
						if (!number.isEmpty())
						{
							try
							{
								Integer.parseInt(number);
							}
							catch (NumberFormatException e)
							{
								throw new NumberFormatException("Bad format parameter in: " + field + ", " + e.getMessage());
							}
						}
					}
				}
			}
		}
		if (buff != null)
		{
			fields = new String(buff);
		}
		return fields;
	}
	
	/**
	 * Trims s, then takes up to maxLength characters from offset and pads to width with spaces. A
	 * negative offset counts from the end, and a maxLength of 0 means no limit. Worked example:
	 * "ABCDEFG" with width 5, offset -3 and max 2 gives offset 4 and length 3, cut to 2. The
	 * result is "EF" padded to "EF   ".
	 */
	protected String calcWidth(String s, int width, int offset, int maxLength)
	{
		s = s.trim();
		int length = s.length();
		if (offset < 0)
		{
			offset = length + offset;
			if (offset < 0)
			{
				offset = 0;
			}
		}
		if (offset > 0)
		{
			if (offset > length)
			{
				offset = length;
			}
			length -= offset;
		}
		if (maxLength == 0)
		{
			maxLength = length;
		}
		if (offset > 0 || length > maxLength)
		{
			if (length > maxLength)
			{
				length = maxLength;
			}
			s = s.substring(offset, offset + length);
		}
		if (length < width)
		{
			StringBuilder sb = new StringBuilder(s);
			for (int i=length; i<width; ++i)
			{
				sb.append(' ');
			}
			s = sb.toString();
		}
		return s;
	}



	protected String formatClass(Notification n)
	{
		String result = myNoValue;
		if (n instanceof ID2Notification)
		{
			ID2Notification not = (ID2Notification) n;
			result = not.getNotificationClass();
			String subClass = not.getNotificationSubClass();
			if (subClass != null)
			{
				result += "." + subClass;
			}
		}
		// Offset 0 and max 0 mean the class is only padded to the fill width, never cut.
		return calcWidth(result, myClassFill, 0, 0);
	}

	protected String formatFullText(Notification n)
	{
		return myMessageFormat.format(new NotificationAsMap(this, n));
	}

	protected String formatMessage(Notification n)
	{
		String result = n.getMessage();
		if (myRemoveCRs)
		{
			// With removeCr on, "a\r\nb" becomes "a//b", keeping the entry on one line.
			result = result.replace('\r', theCharToReplaceCR);
			result = result.replace('\n', theCharToReplaceCR);
		}
		return result;
	}

	protected String formatSeverity(Notification n)
	{
		String result = myNoValue;
		if (n instanceof ID2Notification)
		{
			result = ((ID2Notification) n).getSeverityAsString();
		}
		return calcWidth(result, mySeverityFill, 0, 0);
	}

	protected String formatSource(Notification n)
	{
		if (n instanceof ID2Notification)
		{
			ObjectName on = ((ID2Notification) n).getObjectName();
			// Uses the ObjectName property named by the source setting (displayName by default).
			// The whole ObjectName is used when the setting is null or "full", or when that
			// property is absent.
			String s = mySourceFormat == null || mySourceFormat.equals(theFullSource) ? null : on.getPropertyValue(mySourceFormat);
			return s != null ? s : on.toString();
		}
		else
		{
			return n.getType();
		}
	}

	protected String formatTimeStamp(Notification n)
	{
		String s = myDateFormat.format(n.getTimeStamp());
		if (myRemoveGmt)
		{
			int i = 0;
			// Removes every "GMT" occurrence, so a zone rendered as "GMT+01:00" becomes "+01:00".
			while ((i = s.indexOf(theGMT)) != -1)
			{
				s = s.substring(0, i) + s.substring(i + theGMT.length());
			}
		}
		return s;
	}

	protected String formatThread(Notification n, String type)
	{
		String s = myNoValue;
		if (n instanceof ID2Notification)
		{
			String name = ((ID2Notification) n).getThreadName();
			if (name != null)
			{
				// Type "" yields "id-name", "id" the id alone and "name" the name alone. A thread
				// with id 12 named "main worker" gives "12-main_worker". Without a thread name,
				// each type yields myNoValue.
				String tid = "name".equals(type) ? null : Long.toString(((ID2Notification) n).getThreadId());
				if ("id".equals(type))
				{
					s = tid;
				}
				else
				{
					s = name.replace(' ', '_');
					if (tid != null)
					{
						s = tid + '-' + s;
					}
				}
			}

		}
		return s;
	}
	
	@Override
	abstract public void handleNotification(Notification not, Object handbackObject);

	/**
	 * The defaults are layered only when the given tree has a format node; otherwise the program
	 * defaults are restored. Only loggers built after the call see the change.
	 */
	public static void init(ConfigNode defaultLoggerFormat)
	{
		if (defaultLoggerFormat == null || defaultLoggerFormat.getNode(theFormat) == null)
		{
			theDefaultLoggerFormat = theProgramDefaultLoggerFormat;
		}
		else
		{
			theDefaultLoggerFormat = new ConfigNodeWithDefault(defaultLoggerFormat, theProgramDefaultLoggerFormat);
		}
	}
}
