package de.zaldevex.telco.voip.protocol;

import de.zaldevex.telco.util.NoObfuscate;

public class PTTPlatform implements NoObfuscate {
    /**
     * Each code doubles as an index into allTypes, so a new platform must take the next unused
     * number and be appended to allTypes at that same position.
     */
    public static final int UNKNOWN                 = 0;
    public static final int GENERIC_J2SE_API        = 1;
    public static final int GENERIC_J2ME_MOBILE     = 2;
    public static final int WINDOWS_MOBILE_5        = 3;
    public static final int WINDOWS_MOBILE_6        = 4;
    public static final int WINDOWS_MOBILE_CE       = 5;
    /** Symbian 3rd Edition, FP 0 */
    public static final int SYMBIAN_NOKIA_3RD_FP0   = 6;
    /** Symbian 3rd Edition, FP 1 */
    public static final int SYMBIAN_NOKIA_3RD_FP1   = 7;
    /** Symbian 3rd Edition, FP 2 */
    public static final int SYMBIAN_NOKIA_3RD_FP2   = 8;
    /** Symbian 5th Edition, FP 0 */
    public static final int SYMBIAN_NOKIA_5TH_FP0   = 9;

    public static final int Z_TRACKER			    = 10;
    public static final int BLACKBERRY_J2ME		    = 11;
    public static final int APPLET		            = 12;
    public static final int ANDROID		            = 13;
    public static final int OWASYS3                 = 14;
	public static final int J2SE_PCCLIENT           = 15;


    public static final PTTPlatform PLATTFORM_UNKNOWN              = new PTTPlatform(UNKNOWN,                 "unknown");
    public static final PTTPlatform PLATTFORM_GENERIC_J2SE_API     = new PTTPlatform(GENERIC_J2SE_API,        "j2se-api");
    public static final PTTPlatform PLATTFORM_GENERIC_J2ME_MOBILE  = new PTTPlatform(GENERIC_J2ME_MOBILE,     "j2me-mobile");
    public static final PTTPlatform PLATTFORM_WINDOWS_MOBILE_5     = new PTTPlatform(WINDOWS_MOBILE_5,        "wm5");
    public static final PTTPlatform PLATTFORM_WINDOWS_MOBILE_6     = new PTTPlatform(WINDOWS_MOBILE_6,        "wm6");
    public static final PTTPlatform PLATTFORM_WINDOWS_CE           = new PTTPlatform(WINDOWS_MOBILE_CE,       "wince5");
    public static final PTTPlatform PLATTFORM_SYMBIAN_NOKIA_3RD_FP0=
        new PTTPlatform(SYMBIAN_NOKIA_3RD_FP0, "symbian-3-fp0");
    public static final PTTPlatform PLATTFORM_SYMBIAN_NOKIA_3RD_FP1=
        new PTTPlatform(SYMBIAN_NOKIA_3RD_FP1, "symbian-3-fp1");
    public static final PTTPlatform PLATTFORM_SYMBIAN_NOKIA_3RD_FP2=
        new PTTPlatform(SYMBIAN_NOKIA_3RD_FP2, "symbian-3-fp2");
    public static final PTTPlatform PLATTFORM_SYMBIAN_NOKIA_5TH_FP0=
        new PTTPlatform(SYMBIAN_NOKIA_5TH_FP0, "symbian-5-fp0");
    public static final PTTPlatform PLATTFORM_Z_TRACKER            = new PTTPlatform(Z_TRACKER,               "z-tracker");
    public static final PTTPlatform PLATTFORM_BLACKBERRY_J2ME		= new PTTPlatform(BLACKBERRY_J2ME,			"blackBerry");
    public static final PTTPlatform PLATTFORM_APPLET		        = new PTTPlatform(APPLET,			"applet");
	public static final PTTPlatform PLATTFORM_ANDROID		        = new PTTPlatform(ANDROID,			"android");
    public static final PTTPlatform PLATTFORM_OWASYS3		    	= new PTTPlatform(OWASYS3,			"owasys3");
    public static final PTTPlatform PLATTFORM_J2SE_PCCLIENT		= new PTTPlatform(J2SE_PCCLIENT,			"j2se-pcclient");

    /**
     * Entry order must match the codes, so that allTypes[i].getId() == i for every i from 0 to 15;
     * findById relies on this and returns the wrong platform if the order slips.
     */
    private static final PTTPlatform[] allTypes = {
        PLATTFORM_UNKNOWN,
        PLATTFORM_GENERIC_J2SE_API,
        PLATTFORM_GENERIC_J2ME_MOBILE,
        PLATTFORM_WINDOWS_MOBILE_5,
        PLATTFORM_WINDOWS_MOBILE_6,
        PLATTFORM_WINDOWS_CE,
        PLATTFORM_SYMBIAN_NOKIA_3RD_FP0,
        PLATTFORM_SYMBIAN_NOKIA_3RD_FP1,
        PLATTFORM_SYMBIAN_NOKIA_3RD_FP2,
        PLATTFORM_SYMBIAN_NOKIA_5TH_FP0,
        PLATTFORM_Z_TRACKER,
        PLATTFORM_BLACKBERRY_J2ME,
        PLATTFORM_APPLET,
        PLATTFORM_ANDROID,
        PLATTFORM_OWASYS3,
        PLATTFORM_J2SE_PCCLIENT
    };

    private int id;
    private String name;

    private PTTPlatform(int id, String name){
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the short name, so a platform prints as, for example, "wm5" or "android".
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Codes outside 0 to allTypes.length - 1 fall back to PLATTFORM_UNKNOWN. For example,
     * findById(13) gives PLATTFORM_ANDROID, while findById(16) and findById(-1) both give the same
     * result as findById(0), so callers cannot tell a bad code from an explicit unknown.
     */
    public static PTTPlatform findById(int id) {
        return id < allTypes.length && id >= 0 ? allTypes[id] : PLATTFORM_UNKNOWN;
    }

    /**
     * True for codes 1, 2, 11, 12, 13 and 15, which covers the J2ME mobile, BlackBerry and Android
     * platforms as well as the J2SE ones. It is false for unknown, the Windows Mobile and Symbian
     * families, Z_TRACKER and OWASYS3.
     */
    public boolean extendsJ2SE() {
        switch (getId()) {
            case GENERIC_J2SE_API:
            case GENERIC_J2ME_MOBILE:
            case BLACKBERRY_J2ME:
            case APPLET:
            case ANDROID:
            case J2SE_PCCLIENT:
                return true;
            default:
                return false;
        }
    }

    /**
     * True only for the four Symbian codes, 6 to 9.
     */
    public boolean isSymbianBase() {
        switch (getId()) {
            case SYMBIAN_NOKIA_3RD_FP0:
            case SYMBIAN_NOKIA_3RD_FP1:
            case SYMBIAN_NOKIA_3RD_FP2:
            case SYMBIAN_NOKIA_5TH_FP0:
                return true;
            default:
                return false;
        }
    }

    /**
     * True only for codes 3 to 5; WINDOWS_MOBILE_CE is the code behind the instance named
     * "wince5".
     */
    public boolean isWindowsMobileBase() {
        switch (getId()) {
            case WINDOWS_MOBILE_5:
            case WINDOWS_MOBILE_6:
            case WINDOWS_MOBILE_CE:
                return true;
            default:
                return false;
        }
    }

}
