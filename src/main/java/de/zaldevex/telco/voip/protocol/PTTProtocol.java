/*
 * Collects the protocol's shared constants and two static helpers. These cover the client version,
 * tunable timers, server endpoints, audio format, message type codes, disconnect reason codes with
 * their user-facing texts, and the customer-name rule. The message codes and the disconnect
 * reasons are separate number spaces, so their small values overlap without conflict.
 */
package de.zaldevex.telco.voip.protocol;

import de.zaldevex.telco.util.NoObfuscate;

public class PTTProtocol implements NoObfuscate {

	public static final PTTVersion VERSION_IMPL = PTTVersion.VERSION_IMPL;

    public static final String DEFAULT_CUSTOMER = "public";

    /**
     * The client's own version is 2.1.29; the three server version fields below are mutable
     * statics that start at 0.
     */
    public static final int PTT_VERSIONMAJOR = 2;
    public static final int PTT_VERSIONMINOR = 1;
    public static final int PTT_VERSIONBUILD = 29;

    public static int PTT_SERVERVERSIONMAJOR = 0;
    public static int PTT_SERVERVERSIONMINOR = 0;
    public static int PTT_SERVERVERSIONBUILD = 0;


    //Timeouts
    public static int PTT_KEEPALIVE_INTERVAL = 1500000;
    /**
     * These timing values are public and not final, so any code can change them at run time. Read
     * them at the point of use rather than copying them. The retry bounds span 5000 to 120000, a
     * factor of 24.
     */
    public static int PTT_KEEPALIVE_INTERVAL_MODERATE = 100000;
    public static int PTT_KEEPALIVE_INTERVAL_FAST = 20000;
    public static int PTT_MAX_DELAY = 10000;
    public static int MAX_VOICE_DELAY = 5000;
    public static int PTT_RETRY_DELAY = 5000;
    public static int MIN_RETRYTIME = 5000;
    public static int MAX_RETRYTIME = 120000;
    /**
     * 1500 is the size of the read buffer.
     */
    public static final int PTT_READBUFFERSIZE = 1500;

    /**
     * Two endpoints are defined: the normal one on port 4374 and a debug one on port 9300, with
     * the same default host string.
     */
    public static final int PTTSERVER_LISTEN_PORT = 4374;
    public static final String PTTSERVER_DEFAULT_HOST = "ptt-server.example";
    public static final String PTTSERVER_LOCAL_HOST = "localhost";
    public static final int PTTSERVER_DEBUG_PORT = 9300;
    public static final String PTTSERVER_DEBUG_HOST = "ptt-server.example";
    public static final String PTTSERVER_DEFAULT_APN = "web.vodafone.de";

    /**
     * Fixed greeting string of six characters.
     */
    public static final String PTT_GREETING_STRING = "PSIptt";

	/**
	 * At 8000 samples per second and 2 bytes per sample, raw audio runs at 16000 bytes per second.
	 */
	public static final int AUDIO_SAMPLING_RATE = 8000;
        public static final int AUDIO_SAMPLE_SIZE_BYTES = 2;
    	public static final int DEFAULT_FRAMES_PER_PACKET=10;

    /**
     * Message type codes are written in both hex and decimal. Converted to decimal they run from 0
     * to 1001, and no two of the codes in this class share a value. Check a new code against both
     * notations, for example 0x46 is 70, which PTT_MAP_REQUEST already uses.
     */
    public static final int PTT_AUTO_CONFIG_REQUEST = 0x10;
    public static final int PTT_AUTO_CONFIG_RESPONSE = 0x11;
    public static final int PTT_CONFIGURE_PARAMETER = 0x05;

    public static final int PTT_LOGIN_REQUEST = 0x01;
    public static final int PTT_LOGIN_RESPONE = 0x02;

    public static final int PTT_STARTCALL_REQUEST = 0x0B;
    public static final int PTT_STARTCALL_RESPONSE = 0x0D;
    public static final int PTT_VOICEDATA = 0x0E;
    public static final int PTT_KEEPALIVE_REQUEST = 0x03;
    public static final int PTT_KEEPALIVE_RESPONSE = 0x04;
    public static final int PTT_TIMESYNC_REQUEST = 0x07;
    public static final int PTT_TIMESYNC_RESPONSE = 0x08;
    public static final int PTT_TIMESYNC_ACK = 0x09;
    public static final int PTT_BYE = 0x06;
	public static final int PTT_CALL_FINISHED = 0x0F;
	public static final int PTT_CALL_INTERRUPTED = 0x12;
    public static final int PTT_CHANGE_NOTIFICATION_SUBSCRIPTION = 0x20;
    public static final int PTT_UPDATE_TIMESTAMP = 0x0A;

    public static final int PTT_CLIENT_LIST_REQUEST = 0x14;
    public static final int PTT_CLIENT_LIST_RESPONSE = 0x15;
    public static final int PTT_GROUP_LIST_REQUEST = 0x16;
    public static final int PTT_GROUP_LIST_RESPONSE = 0x17;
    public static final int PTT_USER_CHANGED = 0x18;
    public static final int PTT_USER_LEFT = 0x19;
    public static final int PTT_UPDATE_CURRENT_GROUP = 0x1A;
    public static final int PTT_GROUP_SWITCH_REQUEST = 0x1B;
    public static final int PTT_GROUP_SWITCH_RESPONSE = 0x1C;
    public static final int PTT_GROUP_CHANGED = 0x1D;

	/**
	 * Disconnect reasons use their own range, 1 to 15. They overlap numerically with message codes
	 * such as PTT_LOGIN_REQUEST = 0x01 but are never compared with them here.
	 */
	public static final int PTT_DISCONNECT_REASON_UNKNOWN			= 1;
	public static final int PTT_DISCONNECT_REASON_LOGOUT			= 2;
	public static final int PTT_DISCONNECT_REASON_NETWORK_ERROR		= 3;
	public static final int PTT_DISCONNECT_REASON_LOGIN_REFUSED		= 4;
	public static final int PTT_DISCONNECT_REASON_ALREADY_LOGGED_IN	= 5;
	public static final int PTT_DISCONNECT_REASON_TLS_REQUIRED		= 6;
	public static final int PTT_DISCONNECT_REASON_KICKED			= 7;
	public static final int PTT_DISCONNECT_REASON_NO_CERTIFICATE	= 8;
	public static final int PTT_DISCONNECT_REASON_NOT_ENOUGTH_LICENSES	= 9;
	public static final int PTT_DISCONNECT_REASON_CANT_CONNECT		= 10;
	public static final int PTT_DISCONNECT_REASON_PROTOCOL_ERROR	= 11;
	public static final int PTT_DISCONNECT_REASON_HOST_UNKNOWN		= 12;
	public static final int PTT_DISCONNECT_REASON_UDP_FAILED		= 13;
	public static final int PTT_DISCONNECT_REASON_SERVER_TOO_OLD	= 14;
	public static final int PTT_DISCONNECT_REASON_CLIENT_TOO_OLD	= 15;

	/**
	 * Fixed status texts; getReasonText does not use them.
	 */
	public static final String DISCONNECTEDSTRING = "logged out";
    public static final String PROTOCOLERRORSTRING = "protocol error";
    public static final String RESETSTRING = "connection reset by peer";
    public static final String TIMEOUTSTRING = "connection timed out";

    public static final int PTT_SESSION_REQUEST = 0x2B;
	public static final int PTT_SESSION_RESPONSE = 0x2C;
	public static final int PTT_SESSION_CREATE = 0x2A;
	public static final int PTT_SESSION_NOTIFICATION = 0x2D;
	public static final int PTT_SESSION_MODIFY = 0x2E;

    public static final int PTT_BUDDY_NOTIFICATION = 0x7E;
    public static final int PTT_BUDDY_REQUEST_NOTIFICATION = 0x7F;

    public static final int PTT_STATUS_LIST_MESSAGE = 0x33;

    public static final int PTT_POSITION_UPDATE = 0x23;
    public static final int PTT_POSITION_UPDATE_RESP = 0x24;

    public static final int PTT_REVISION = 10068;

    /**
     * This holds the same value as DEFAULT_CUSTOMER. isPublicCustomer compares against its own
     * literal "public", so changing this constant alone would not change that check.
     */
    public static final String PUBLIC_CUSTOMER = "public";

	/**
	 * A factor of 1000000 keeps 180 * factor = 180000000 below the int maximum of about 2.1
	 * billion.
	 */
	public static final int PTT_GEO_PRECISION = 1000000;

	public static final int PTT_RMI_REQUEST = 0x28;
	public static final int PTT_RMI_RESULT = 0x29;

    /**
     * The server greeting uses code 0, which no other message code here takes.
     */
    public static final int PTT_SERVER_GREETING = 0;

    public static final int PTT_MESSAGE_NOTIFICATION = 0x53;

	public static final int PTT_SWITCH_STATUS_REQUEST = 0x34;
	public static final int PTT_SWITCH_STATUS_MESSAGE = 0x35;

	public static final int PTT_SEARCH_GROUP_REQUEST = 102;
	public static final int PTT_SEARCH_GROUP_RESPONSE = 103;

	public static final int PTT_GROUP_REQUEST = 104;
	public static final int PTT_GROUP_RESPONSE = 105;

	public static final int PTT_UPDATE_MY_GROUP_REQUEST = 106;
	public static final int PTT_UPDATE_MY_GROUP_RESPONSE = 107;

	public static final int PTT_UPDATE_GROUP_REQUEST = 100;
	public static final int PTT_UPDATE_GROUP_RESPONSE = 101;

	public static final int PTT_MY_GROUP_NOTIFICATION = 108;

	public static final int PTT_GROUP_RIGHTS_REQUEST = 109;
	public static final int PTT_GROUP_RIGHTS_RESPONSE = 110;

	public static final int PTT_UPDATE_GROUP_MEMBER_REQUEST = 111;
	public static final int PTT_UPDATE_GROUP_MEMBER_RESPONSE = 112;
	public static final int PTT_GROUP_REQUEST_NOTIFICATION = 0x71;

	public static final int PTT_USER_REQUEST = 122;
	public static final int PTT_USER_RESPONSE = 123;

	public static final int PTT_UPDATE_BUDDY_REQUEST = 124;
	public static final int PTT_UPDATE_BUDDY_RESPONSE = 125;

	public static final int PTT_MY_PROFILE_NOTIFICATION = 0x5C;
	public static final int PTT_UPDATE_MY_PROFILE_RESPONSE = 0x5B;
	public static final int PTT_UPDATE_MY_PROFILE_REQUEST = 0x5A;

	public static final int PTT_MAP_REQUEST = 70;
	public static final int PTT_MAP_RESPONSE = 71;

	public static final int PTT_SUBMIT_MESSAGE_REQUEST = 0x51;
	public static final int PTT_SUBMIT_MESSAGE_RESPONSE = 0x52;
	public static final int PTT_SEARCH_USER_REQUEST = 120;
	public static final int PTT_SEARCH_USER_RESPONSE = 121;

	/**
	 * These two codes, 1000 and 1001, sit far above every other message code here.
	 */
	public static final int PTT_SEND_FILE_PER_EMAIL_REQUEST = 1000;
    public static final int PTT_SEND_FILE_PER_EMAIL_RESPONSE = 1001;

    public static final int PTT_DELETE_MESSAGE_REQ = 89;
    public static final int PTT_UPDATE_RECIPIENT_INFO_REQ = 88;

    /**
     * Null counts as public, and the match ignores case. For example, "PUBLIC" gives true, while
     * "" and "public " give false.
     */
    public static boolean isPublicCustomer(String customername) {
        return (customername == null) || customername.equalsIgnoreCase("public");

    }

    /**
     * Eleven of the fifteen reasons have their own text. Reasons 1 (UNKNOWN), 12 (HOST_UNKNOWN),
     * 13 (UDP_FAILED) and 15 (CLIENT_TOO_OLD), and any value outside 1 to 15, all fall to the
     * default. For example, getReasonText(13) returns "Connection failed".
     */
    public static String getReasonText(int reason) {
        String retval;
        switch (reason) {
            case PTT_DISCONNECT_REASON_ALREADY_LOGGED_IN:
                retval = "You are already logged in with other device";
                break;
            case PTT_DISCONNECT_REASON_LOGIN_REFUSED:
                retval = "Authentication failed";
                break;
            case PTT_DISCONNECT_REASON_CANT_CONNECT:
                retval = "Failed to connect to server";
                break;
            case PTT_DISCONNECT_REASON_SERVER_TOO_OLD:
			    retval = "Server version is too old";
                break;
            case PTT_DISCONNECT_REASON_PROTOCOL_ERROR:
			    retval = "Connection failed due to protocol error";
                break;
            case PTT_DISCONNECT_REASON_KICKED:
			    retval = "Connection was kicked";
                break;
            case PTT_DISCONNECT_REASON_LOGOUT:
			    retval = "Logged out";
                break;
            case PTT_DISCONNECT_REASON_NETWORK_ERROR:
			    retval = "Network error";
                break;
            case PTT_DISCONNECT_REASON_TLS_REQUIRED:
			    retval = "Secure connection required";
                break;
            case PTT_DISCONNECT_REASON_NO_CERTIFICATE:
			    retval = "Server has no valid certificate";
                break;
            case PTT_DISCONNECT_REASON_NOT_ENOUGTH_LICENSES:
			    retval = "You have no more licenses";
                break;
            default:
                retval = "Connection failed";
        }
        return retval;
    }
}
