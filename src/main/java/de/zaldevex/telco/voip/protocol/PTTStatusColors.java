/*
 * Gives each status icon id an ARGB color and a resource path, held in two parallel tables of 17
 * slots. Each public lookup calls init first, which builds both tables on first use. Ids outside 0
 * to 16 get the white "unknown" color and the placeholder path.
 */
package de.zaldevex.telco.voip.protocol;

import de.zaldevex.telco.util.NoObfuscate;

import java.util.Vector;

public class PTTStatusColors implements NoObfuscate {
	
	/**
	 * Some ids are aliases. UNKNOWN, DISCONNECTED and GREY1 are all 5, and OFFLINE and RED1 are
	 * both 12, so the distinct ids are 0 to 16.
	 */
	public static final int ICONID_NONE = 0; 
	public static final int ICONID_GREEN = 1; 
	public static final int ICONID_TURQUOISE = 2; 
	public static final int ICONID_BLUE1 = 3; 
	public static final int ICONID_BLUE2 = 4; 
	public static final int ICONID_UNKNOWN = 5; 
	public static final int ICONID_DISCONNECTED = 5; 
	public static final int ICONID_GREY1 = 5; 
	public static final int ICONID_GREY2 = 6; 
	public static final int ICONID_GREY3 = 7; 
	public static final int ICONID_MAGENTA = 8; 
	public static final int ICONID_ORANGE1 = 9; 
	public static final int ICONID_ORANGE2 = 10; 
	public static final int ICONID_PINK = 11;
	public static final int ICONID_OFFLINE = 12;
	public static final int ICONID_RED1 = 12; 
	public static final int ICONID_RED2 = 13; 
	public static final int ICONID_VIOLET = 14; 
	public static final int ICONID_YELLOW = 15; 
	public static final int ICONID_YELLOWGREEN = 16;
	
	/**
	 * This must equal the highest id plus one (16 + 1). If it is smaller, setElementAt in init
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static final int ICON_COUNT = 17;
	
	private static final String RESOURCE_DIRECTORY = "status_icons";
	/**
	 * These untyped Vectors hold Integer and String values indexed by icon id, and they stay null
	 * until init runs.
	 */
	private static Vector 		argbColors = null;
	private static Vector		resourceStrings = null;
	
	/**
	 * For example, getARGBColor(9) returns 0xFFD99300. getARGBColor(17) returns 0xFFFFFFFF, which
	 * is also the color of ICONID_NONE, so the two cases look alike.
	 */
	public static int getARGBColor(int iconId) {
		init();
		if(iconId >=0 && iconId < getCount()) {
			return((Integer)argbColors.elementAt(iconId)).intValue();
		} else {
			return getARGBColorUnknown();
		}
	}
	
	/**
	 * For example, getResourceString(5) returns "/status_icons/grey1.gif". An out-of-range id
	 * returns the placeholder path, the same as id 0.
	 */
	public static String getResourceString(int iconId) {
		init();
		if(iconId >=0 && iconId < getCount()) {
			return((String)resourceStrings.elementAt(iconId));
		} else {
			return getResourceStringUnknown();
		}
	}
	
	/**
	 * Always 17, because init fixes the size with setSize and nothing else in this class adds or
	 * removes elements.
	 */
	public static int getCount() {
		init();
		return argbColors.size();
	}
	
	/**
	 * These repeat the table entries for ids 5 and 0 as literals. If you change a table color,
	 * change the matching literal too, or the two will disagree.
	 */
	public static int getARGBColorDisconnected() { return 0xFFDEDEDE; }
	public static int getARGBColorUnknown() { return 0xFFFFFFFF; }
	
	/**
	 * These match the table paths for ids 5 and 12 and the path for id 0; keep them in step with
	 * init.
	 */
	public static String getResourceStringDisconnected() { return getDirectoryPrefix()+"grey1.gif"; }
	public static String getResourceStringOffline() { return getDirectoryPrefix()+"red1.gif"; }
	public static String getResourceStringUnknown() { return getDirectoryPrefix()+"placeholder.gif"; }
	
	private static String getDirectoryPrefix() { 
		// RESOURCE_DIRECTORY is a non-null constant, so this returns "/status_icons/" and the "/"
		// branch is never taken.
		return (RESOURCE_DIRECTORY != null) ? "/"+RESOURCE_DIRECTORY+"/" : "/";
	}
	
	/**
	 * The method is static and synchronized, and every getter calls it before reading, so a
	 * concurrent first use builds the tables once and no reader sees them half filled. All 17
	 * slots of each table are set, so none stays null.
	 */
	private static synchronized void init() {
		if(null == argbColors) {
			argbColors = new Vector(ICON_COUNT);
			argbColors.setSize(ICON_COUNT);
			resourceStrings = new Vector(ICON_COUNT);
			resourceStrings.setSize(ICON_COUNT);
			
			argbColors.setElementAt(new Integer(0xFFFFFFFF), ICONID_NONE);
			argbColors.setElementAt(new Integer(0xFF00FF00), ICONID_GREEN);
			argbColors.setElementAt(new Integer(0xFF00FFFF), ICONID_TURQUOISE);
			argbColors.setElementAt(new Integer(0xFF00AAF0), ICONID_BLUE1);
			
			argbColors.setElementAt(new Integer(0xFF9090FF), ICONID_BLUE2); 
			argbColors.setElementAt(new Integer(0xFFDEDEDE), ICONID_DISCONNECTED); 
			argbColors.setElementAt(new Integer(0xFFB8B8B8), ICONID_GREY2); 
			argbColors.setElementAt(new Integer(0xFF808080), ICONID_GREY3); 
			
			argbColors.setElementAt(new Integer(0xFFD90093), ICONID_MAGENTA); 
			argbColors.setElementAt(new Integer(0xFFD99300), ICONID_ORANGE1); 
			argbColors.setElementAt(new Integer(0xFFD94600), ICONID_ORANGE2); 
			argbColors.setElementAt(new Integer(0xFFD900D9), ICONID_PINK);
			
			argbColors.setElementAt(new Integer(0xFFF00000), ICONID_RED1); 
			argbColors.setElementAt(new Integer(0xFFFF6C6C), ICONID_RED2); 
			argbColors.setElementAt(new Integer(0xFFCE6CFF), ICONID_VIOLET); 
			argbColors.setElementAt(new Integer(0xFFFFFF00), ICONID_YELLOW); 
			argbColors.setElementAt(new Integer(0xFFAAF000), ICONID_YELLOWGREEN);
			
			// Slot 0 reuses the placeholder path, the same as an out-of-range id.
			resourceStrings.setElementAt(getResourceStringUnknown(), ICONID_NONE);
			resourceStrings.setElementAt(getDirectoryPrefix()+"green.gif", ICONID_GREEN);
			resourceStrings.setElementAt(getDirectoryPrefix()+"turquoise.gif", ICONID_TURQUOISE);
			resourceStrings.setElementAt(getDirectoryPrefix()+"blue1.gif", ICONID_BLUE1);
			
			resourceStrings.setElementAt(getDirectoryPrefix()+"blue2.gif", ICONID_BLUE2); 
			resourceStrings.setElementAt(getDirectoryPrefix()+"grey1.gif", ICONID_DISCONNECTED); 
			resourceStrings.setElementAt(getDirectoryPrefix()+"grey2.gif", ICONID_GREY2); 
			resourceStrings.setElementAt(getDirectoryPrefix()+"grey3.gif", ICONID_GREY3); 
			
			resourceStrings.setElementAt(getDirectoryPrefix()+"magenta.gif", ICONID_MAGENTA); 
			resourceStrings.setElementAt(getDirectoryPrefix()+"orange1.gif", ICONID_ORANGE1); 
			resourceStrings.setElementAt(getDirectoryPrefix()+"orange2.gif", ICONID_ORANGE2); 
			resourceStrings.setElementAt(getDirectoryPrefix()+"pink.gif", ICONID_PINK);
			
			resourceStrings.setElementAt(getDirectoryPrefix()+"red1.gif", ICONID_RED1); 
			resourceStrings.setElementAt(getDirectoryPrefix()+"red2.gif", ICONID_RED2); 
			resourceStrings.setElementAt(getDirectoryPrefix()+"violet.gif", ICONID_VIOLET); 
			resourceStrings.setElementAt(getDirectoryPrefix()+"yellow.gif", ICONID_YELLOW); 
			
			resourceStrings.setElementAt(getDirectoryPrefix()+"yellowgreen.gif", ICONID_YELLOWGREEN);
		}
	}
}
