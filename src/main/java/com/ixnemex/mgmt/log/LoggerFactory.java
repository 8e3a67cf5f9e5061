/*
 * Builds a logger from a config node by mapping its lowercased type value to a class and calling
 * that class's public constructor that takes a ConfigNode, through reflection. A static table
 * holds the built-in type names. init sets the shared default format and can add or override types
 * through the children of a "logger" node. A type starting with "java:" names the class to load
 * directly.
 */
package com.ixnemex.mgmt.log;

import com.ixnemex.util.config.tree.ConfigNode;
import com.ixnemex.util.config.tree.ConfigNodeUtil;

import java.util.Hashtable;
import java.util.Map;

public class LoggerFactory
{
	private static final String theType = "type";
	private static final String theDynamicTypeFlag = "java:";
	
	/**
	 * A Hashtable, so lookups in getLogger and entries added by init are synchronized.
	 */
	private static final Map<String, Class<?>> theTypeToLoggerTable = new Hashtable<>();
	
	static
	{
		theTypeToLoggerTable.put("file", FileLogger.class);
		theTypeToLoggerTable.put("stderr", StreamLogger.class);
		theTypeToLoggerTable.put("stdout", StreamLogger.class);
		theTypeToLoggerTable.put("stream", StreamLogger.class);
		theTypeToLoggerTable.put("syslog", SysLogger.class);
		theTypeToLoggerTable.put("critical", CriticalLogger.class);
	}
	
	public LoggerFactory(ConfigNode cn)
	{
	}
	
	public static Logger getLogger(ConfigNode cn) throws Exception
	{
		String type = cn.getMandatoryItem(theType).toLowerCase();
		Class<?> c = theTypeToLoggerTable.get(type);
		if (type.startsWith(theDynamicTypeFlag))
		{
			// The class name is taken again from the raw value, because the lowercased type would
			// break case-sensitive class names.
			String value = cn.get(theType).substring(theDynamicTypeFlag.length());
			try
			{
				c = Class.forName(value);
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalArgumentException("Failure in " + ConfigNodeUtil.getFullKey(cn) + ": Class not found: " + value);
			}
		}
		if (c == null)
		{
			throw new IllegalArgumentException("Failure in " + ConfigNodeUtil.getFullKey(cn) + ": Unknown logger type: " + type);
		}
		// Reflection errors, such as a missing ConfigNode constructor, propagate to the caller,
		// and a class that is not a Logger fails the cast.
		return (Logger) c.getConstructor(ConfigNode.class).newInstance(cn);
	}

	public static void init(ConfigNode defaultConfig)
	{
		// Runs even for a null config, which resets the default format to the program defaults.
		Logger.init(defaultConfig);
		if (defaultConfig == null)
		{
			return;
		}
		
		if (defaultConfig.getNode("logger") == null)
		{
			return;
		}
		for (ConfigNode cn : defaultConfig.getNode("logger").children())
		{
			// Keys are lowercased to match the lookup in getLogger, and a key equal to a built-in
			// name replaces that entry.
			String key = cn.getKey().toLowerCase();
			String clazz = cn.getValue();
			try
			{
				theTypeToLoggerTable.put(key, Class.forName(clazz));
			}
			catch (Exception ce)
			{
				throw new IllegalArgumentException("Error in " + ConfigNodeUtil.getFullKey(cn) + ": Failed to find class " + clazz);
			}
		}
	}
}
