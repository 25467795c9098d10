/*
 * Shared property key names and default values; interface fields are implicitly public, static and
 * final, so implementing classes can use them unqualified. Keys built from USER_PREFIX begin with
 * "user." and the others do not, which keeps user-level entries apart from session-level ones.
 */
package de.zaldevex.telco.voip.api;

public interface PTTPropertyConstants {
	static final String KEY_IMSI = "ptt.imsi";
	static final String KEY_CUSTOMER = "ptt.customer";
	static final String KEY_USERNAME = "ptt.user";
	static final String KEY_PASSWORD = "ptt.password";
	
	/**
	 * Concatenated at compile time, so KEY_STATUSID is the constant "user.ptt.status".
	 */
	static final String USER_PREFIX = "user.";
	
	// session properties, not being prefixed with user.
	static final String KEY_LOCALE = "ptt.locale";
	static final String KEY_NO_TLS = "ptt.notls";
	static final String KEY_HOST = "ptt.host";
	static final String KEY_PORT = "ptt.port";
	static final String KEY_KEEPALIVETIME = "ptt.keepalivetime";
	
	// user properties (prefixed with user.)
	static final String KEY_STATUSVERSION = USER_PREFIX + "ptt.statusversion";
	static final String KEY_STATUSID = USER_PREFIX + "ptt.status";
	
	/**
	 * Sound keys carry no prefix even though they follow the user-property group; each pairs with
	 * a DEFAULT_SOUND_ constant below, the volume with an int and the rest with booleans.
	 */
	static final String KEY_SOUND_VOLUME = "ptt.sound.volume";
	static final String KEY_SOUND_CONNECT = "ptt.sound.connected";
	static final String KEY_SOUND_DISCONNECT = "ptt.sound.disconnect";
	static final String KEY_SOUND_INCOMMING_CALL_START = "ptt.sound.incommingcall.start";
	static final String KEY_SOUND_INCOMMING_CALL_STOP = "ptt.sound.incommingcall.stop";
	static final String KEY_SOUND_MESSAGE = "ptt.sound.message";
	static final String KEY_SOUND_OUTGOING_CALL_START = "ptt.sound.outgoingcall.start";
	static final String KEY_SOUND_OUTGOING_CALL_STOP = "ptt.sound.outgoingcall.stop";
	static final String KEY_SOUND_OUTGOING_CALL_FAILED = "ptt.sound.outgoingcall.failed";
	
	// client lbs settings
	static final String KEY_LBS_LOCATE_INTERVAL = USER_PREFIX + "lbs.locateInterval";
	/**
	 * Only the locate interval, send interval and GPS delta get defaults below;
	 * KEY_LBS_FORCED_METHOD has none.
	 */
	static final String KEY_LBS_SEND_INTERVAL = USER_PREFIX + "lbs.sendInterval";
	static final String KEY_LBS_GPS_DELTA = USER_PREFIX + "lbs.gpsDelta";
	static final String KEY_LBS_FORCED_METHOD = USER_PREFIX + "lbs.forcedMethod";
	
	// displayed map parameters
	static final String KEY_GEO_LAYER = "ptt.geo.layer";
	/**
	 * Map keys are unprefixed and have no defaults in this interface.
	 */
	static final String KEY_GEO_START_LON = "ptt.geo.startlon";
	static final String KEY_GEO_START_LAT = "ptt.geo.startlat";
	static final String KEY_GEO_START_ZOOM = "ptt.geo.startzoom";
	
	// local gui settings
	static final String KEY_GUI_SHOW_MAP = USER_PREFIX + "ptt.gui.geoMapPanel.Visible";
	static final String KEY_GUI_SHOW_HISTORY = USER_PREFIX + "ptt.gui.callHistoryPanel.Visible";
	
	static final String KEY_LAST_TIMESTAMP = USER_PREFIX + "lastTimestamp";
	
	/**
	 * The interval defaults are long literals, while port, keep-alive time, volume and GPS delta
	 * are ints.
	 */
	static final int DEFAULT_PORT = 4374;
	static final int DEFAULT_KEEPALIVETIME = 0x7530;
	static final String DEFAULT_HOST = "ptt-server.example";
	
	static final int DEFAULT_SOUND_VOLUME = 75;
	static final boolean DEFAULT_SOUND_OUTGOING_CALL_FAILED = true;
	static final boolean DEFAULT_SOUND_OUTGOING_CALL_STOP = false;
	static final boolean DEFAULT_SOUND_OUTGOING_CALL_START = false;
	static final boolean DEFAULT_SOUND_MESSAGE = true;
	static final boolean DEFAULT_SOUND_INCOMMING_CALL_STOP = true;
	static final boolean DEFAULT_SOUND_INCOMMING_CALL_START = false;
	static final boolean DEFAULT_SOUND_DISCONNECT = true;
	static final boolean DEFAULT_SOUND_CONNECT = true;

	static final long DEFAULT_LBS_LOCATE_INTERVAL = 0x3a98L;
	static final long  DEFAULT_LBS_SEND_INTERVAL = 0x7530L;
	static final int DEFAULT_LBS_GPS_DELTA = 50;
	/**
	 * PTTLoginData's three-argument constructor rejects a null customer, so any fallback to this
	 * value has to happen before that object is built.
	 */
	static final String DEFAULT_CUSTOMER = "public";
}
