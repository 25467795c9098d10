package de.zaldevex.telco.voip.j2seapi;

import com.elvirix.obfuscated.Messages;
import com.elvirix.obfuscated.OsUtils;

import de.zaldevex.telco.voip.api.PTTPropertyConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Two layers: session values shadow persisted ones. Persisted values are the working-directory
 * defaults file overlaid by the user file in the profile directory, loaded on first access.
 */
public class J2SEClientProperties implements PTTPropertyConstants {
	public static final String CLIENT_PROPERTIES_FILENAME = "pttclient.properties";

	public static final String KEY_CLI = "ptt.cli";

	public static final String KEY_LOCALE = "en";

	public static final String KEY_PRINTVERSION = "ptt.printversion";

	private static final Log log = LogFactory.getLog(J2SEClientProperties.class);

	public static String LOG4J_PROPERTIES_FILENAME = "log4j.properties";

	/**
	 * filename of the persisted user properties inside the config directory
	 */
	public static String USER_PROPERTIES_FILENAME = "pttuser.properties";

	/**
	 * Persisted properties
	 */
	private Properties persistedProps = new Properties();

	/**
	 * Session properties
	 */
	private Properties sessionProps = new Properties();

	/**
	 * set once the properties have been loaded (lazily, on first access)
	 */
	private boolean loaded = false;

	private String configDirectory;

	public J2SEClientProperties(String profile) {
		if (profile == null)
			throw new IllegalArgumentException();
		this.configDirectory = getConfigDirectory(profile);
	}

	/**
	 * Creates the path to the configuration directory "~/.ptt" + profile
	 * 
	 * @param profile
	 *            - name of the profile
	 * @return the directory path ending with a file separator
	 */
	public static String getConfigDirectory(String profile) {
		String user_home = System.getProperty("user.home");
		String sep = File.separator;
		// The profile is appended without a separator: "" gives "<home>/.ptt/", "test" gives
		// "<home>/.ptttest/".
		return user_home + sep + ".ptt" + profile + sep;
	}

	private void load() {
		try {
			// Read first so keys from the user file below overwrite these defaults; a missing file
			// is skipped silently.
			FileInputStream in = new FileInputStream(CLIENT_PROPERTIES_FILENAME);
			try {
				persistedProps.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
		}
		try {
			log.info("load " + configDirectory + USER_PROPERTIES_FILENAME);
			// Creates the profile directory so store() can later write the user file there.
			new File(configDirectory).mkdirs();
			FileInputStream in = new FileInputStream(configDirectory + USER_PROPERTIES_FILENAME);
			try {
				persistedProps.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			log.warn("load properties", e);
		}
		// Language fallback: saved value, then OsUtils on non-Unix systems, then the JVM's
		// user.language, then "EN".
		String lang = persistedProps.getProperty(KEY_LOCALE);
		if (lang == null && !OsUtils.isUnix()) {
			lang = OsUtils.getValue("HKCU\\Software\\cellls", "language");
		}
		if (lang == null)
			lang = System.getProperty("user.language");
		if (lang == null)
			lang = "EN";
		// Written back into the persisted layer, so the next store() saves the chosen language.
		persistedProps.setProperty(KEY_LOCALE, lang);
		Messages.setLanguage(lang);
	}

	public void checkLoad() {
		// Runs load once; loaded is set even if the files could not be read, so a file created
		// later is not picked up.
		if (!loaded) {
			load();
			loaded = true;
		}
	}

	/**
	 * set a configuration value
	 * 
	 * @param key
	 * @param value
	 * @param persistNow
	 *            if set, the configuration will persisted into the hard-disk
	 *            which is actually a very slow task. New values will are always
	 *            stored in memory
	 */
	public void setValue(String key, String value, boolean persistNow) {
		checkLoad();
		if (persistNow) {
			// Both layers change so an older session value cannot shadow the new persisted one;
			// null removes the key from both.
			if (value != null) {
				persistedProps.setProperty(key, value);
				sessionProps.setProperty(key, value);
			} else {
				persistedProps.remove(key);
				sessionProps.remove(key);
			}
			store();
		} else {
			// Only the session layer changes; null drops just the override and uncovers the
			// persisted value.
			if (value != null) {
				sessionProps.setProperty(key, value);
			} else {
				sessionProps.remove(key);
			}
		}
	}

	/**
	 * get the value of the property identified by key
	 * 
	 * @param key
	 * @param defaultValue
	 *            the default value to be returned if value is null
	 * @return the value or defaultValue if value is null
	 */
	public String getValue(String key, String defaultValue) {
		String value;
		checkLoad();
		// Lookup order: session, then persisted, then defaultValue.
		value = sessionProps.getProperty(key);
		if (value == null)
			value = persistedProps.getProperty(key);
		if (value == null)
			value = defaultValue;
		return value;
	}

	/**
	 * get the value of the requested key as an string
	 * 
	 * @param key
	 *            the associated key
	 * @return the associated value or null if name is not associated to any
	 *         value.
	 */
	public String getValue(String key) {
		return getValue(key, null);
	}

	/**
	 * store the property in the hard-disk
	 */
	public void store() {
		checkLoad();
		try {
			// Only the persisted layer reaches disk; session values never do. Write errors are
			// logged.
			OutputStream o = new FileOutputStream(configDirectory + USER_PROPERTIES_FILENAME);
			try {
				persistedProps.store(o, null);
			} finally {
				o.close();
			}
		} catch (Exception e) {
			log.warn("store properties", e);
		}
	}

	/**
	 * get the value for a specified key as a boolean
	 * 
	 * @param key
	 * @return true if the value is set to y, on, true, 1 or yes, else false
	 */
	public boolean getBoolean(String key) {
		// might throw NullPointerException
		String value = getValue(key);
		if (value == null)
			return false;
		return stringIsTrue(value.toLowerCase());
	}

	/**
	 * get the value for a specified key as a boolean
	 * 
	 * @param key
	 * @param defaultValue
	 * @return the boolean value if it is set, else defaultValue
	 */
	public boolean getBoolean(String key, boolean defaultValue) {
		checkLoad();
		// isSet checks for any value, so a key set to "no" gives false, not defaultValue.
		return isSet(key) ? getBoolean(key) : defaultValue;
	}

	/**
	 * determines if a string represents a boolean value (y, on, true, 1, yes)
	 * 
	 * @param value
	 * @return true if the value represents true, false otherwise or if null
	 */
	public static boolean stringIsTrue(String value) {
		if (value == null)
			return false;
		// Case-insensitive: "YES" and "On" are true; anything else, including "" and "no", is
		// false.
		value = value.toLowerCase();
		return value.equals("y") || value.equals("on") || value.equals("true") || value.equals("1") || value.equals("yes");
	}

	/**
	 * get the value for a specified key as an Integer
	 * 
	 * @param key
	 * @return if value is set: the value as an Integer,<br>
	 *         if value is not set: null
	 */
	public Integer getInteger(String key) {
		// might throw NullPointerException
		String value = getValue(key);
		if (value == null)
			return null;
		Integer intValue = null;
		try {
			// An unparsable value such as "12a" returns null, the same as an unset key.
			intValue = new Integer(value);
		} catch (NumberFormatException e) {
			// value could not be parsed
		}
		return intValue;
	}

	/**
	 * get the value for a specified key as an int
	 * 
	 * @param key
	 * @param defaultValue
	 * @return if value is set and parsable: the value as an int,<br>
	 *         else: defaultValue
	 */
	public int getInteger(String key, int defaultValue) {
		// might throw NullPointerException
		String value = getValue(key);
		if (value == null)
			return defaultValue;
		int intValue = defaultValue;
		try {
			// An unparsable value such as "abc" returns defaultValue.
			intValue = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			// value could not be parsed
		}
		return intValue;
	}

	/**
	 * get the value for a specified key as a Double
	 * 
	 * @param key
	 * @return if value is set: the value as a Double, <br>
	 *         else: null
	 */
	public Double getDouble(String key) {
		// might throw NullPointerException
		String value = getValue(key);
		if (value == null)
			return null;
		Double dValue = null;
		try {
			dValue = new Double(value);
		} catch (NumberFormatException e) {
			// value could not be parsed
		}
		return dValue;
	}

	/**
	 * check if a value is set for a specified key
	 * 
	 * @return true, if value is set <br>
	 *         false, else
	 */
	public boolean isSet(String key) {
		return getValue(key) != null;
	}

	/**
	 * Return only the requested group of properties and rename the group with
	 * the specified new Prefix <blockquote>
	 * 
	 * <pre>
	 * internalgroup.xyz=500
	 * internalgroup.abc=600
	 * 
	 * getPropertiesGroup("internalgroup", "internal") would return
	 * -- internal.xyz=500
	 * -- internal.abc=600
	 * </pre>
	 * 
	 * </blockquote>
	 * 
	 * @param groupNamePrefix
	 *            e.g. "internalgroup" - select only properties starting with
	 *            "internalgroup." <br>
	 *            (including the "." after groupNamePrefix)
	 * @param newPrefix
	 *            the prefix that replaces groupNamePrefix in the returned keys
	 * @return a new Properties instance containing only properties which key is
	 *         starting with "groupNamePrefix."
	 */
	public Properties getPropertiesGroup(String groupNamePrefix, String newPrefix) {
		Set<Map.Entry<Object, Object>> sets;
		String key, value;
		String realGroupName = groupNamePrefix + ".";
		Properties ph = new Properties();
		checkLoad();
		sets = persistedProps.entrySet();
		for (Map.Entry<Object, Object> entry : sets) {
			key = (String) entry.getKey();
			if (key.startsWith(realGroupName)) {
				// Strips the prefix with its dot: with group "grp", "grp.x.y" becomes "x.y" and is
				// then stored as newPrefix + ".x.y".
				key = key.substring(realGroupName.length());
				value = (String) entry.getValue();
				ph.setProperty(newPrefix + "." + key, value);
			}
		}
		// Session entries are copied last and overwrite persisted ones: persisted grp.a=1 and
		// session grp.a=2 give new.a=2.
		sets = sessionProps.entrySet();
		for (Map.Entry<Object, Object> entry : sets) {
			key = (String) entry.getKey();
			if (key.startsWith(realGroupName)) {
				key = key.substring(realGroupName.length());
				value = (String) entry.getValue();
				ph.setProperty(newPrefix + "." + key, value);
			}
		}
		return ph;
	}

	/**
	 * @return true if all credentials are set:<br>
	 *         ptt.user, <br>
	 *         ptt.customer and<br>
	 *         ptt.password
	 */
	public boolean credentialsSet() {
		return getValue("ptt.user") != null && getValue("ptt.customer") != null && getValue("ptt.password") != null;
	}

	public void resetUserData() {
		checkLoad();
		// Copies the key set so removal inside the loop is allowed; nothing is written to disk
		// here.
		for (Object key : new ArrayList<Object>(persistedProps.keySet())) {
			if (key.toString().startsWith("user.")) {
				persistedProps.remove(key);
			}
		}
		for (Object key : new ArrayList<Object>(sessionProps.keySet())) {
			if (key.toString().startsWith("user.")) {
				sessionProps.remove(key);
			}
		}
	}
}
