/*
 * Wraps a native licensing library behind Java methods. Most calls go straight to native code; the
 * Java side adds thin delegates, assembles a version number from option bits and builds a readable
 * license summary. The integer constants mirror the library's return codes. Several groups reuse
 * the same small values (0, -1, -2 ...), so a code means something only together with the call
 * that returned it. For the same reason, explainErr takes an EXP_* function id as well as the
 * code. getVersion and getLicenseDesc each combine several native queries into one result.
 */
package melvotra.license;

import melvotra.Intl;
import melvotra.license2.crypkey.LMReturn;

/**
 *  This class is a Java wrapper around the CrypKey software licensing
 *  library.  It is responsible for translating Java calls into Win32
 *  calls to the native CrypKey library.
 */

public class LicenseManager
{

    // These are the definitions needed to parse the restriction and
    // 'excuse' midwords.

    // Restriction types
    public static final int RESTR_NONE  = 0x00;
    public static final int RESTR_TIME  = 0x01;
    public static final int RESTR_RUNS  = 0x02;

    // Length of machine string for licence matching
    public static final int MAXCOMPUTERNAMELEN = 15;
    public static final int MAXUSERNAMELEN = 15;

    // Encryption library return codes
    // These are used by almost all library routines except initialization.
    public static final int   FILE_INFO_FAIL            = -100;
    public static final int   NETWORK_DISCONNECTED      = -101;
    public static final int   NETWORK_NO_CKSERVE        = -102;
    public static final int   NETWORK_BAD_REPLY         = -103;
    public static final int   INIT_NOT_SUCCEEDED        = -104;
    public static final int   THUNK_FAILURE             = -105;
    public static final int   BAD_THUNK                 = -106;
    public static final int   NO_MEMORY                 = -107;
    public static final int   OLD_THUNK                 = -108;
    public static final int   THUNK_BLOCKED             = -109;

    // Error return codes from the CrypKey initialization function
    public static final int    INIT_OK                          =    0;
    public static final int    INIT_FILE_NOT_FOUND              =   -1;
    public static final int    INIT_MASTERKEY_CRC_FAILURE       =   -2;
    public static final int    INIT_BAD_PRODUCT_NAME            =   -3;
    public static final int    INIT_KEYFILE_CREATION_FAIL       =   -4;
    public static final int    INIT_NETWORK_NOT_PURCHASED       =   -5;
    public static final int    INIT_NT_NOT_PURCHASED            =   -6;
    public static final int    INIT_NT32BIT_NOT_PURCHASED       =   -7;
    public static final int    INIT_WIN95_NOT_PURCHASED         =   -8;
    public static final int    INIT_WIN32S_NOT_PURCHASED        =   -9;
    public static final int    INIT_MULTIPLE_CALL_TO_INIT      =  -10;
    public static final int    INIT_THUNK_LIB_NOT_FOUND         =  -11;
    public static final int    INIT_THUNK32_DDL_CORRUPT         =  -12;
    public static final int    INIT_THUNK16_DDL_CORRUPT         =  -13;
    public static final int    INIT_32_DDL_CORRUPT              =  -14;
    public static final int    INIT_THUNK32_DDL_VERSION         =  -15;
    public static final int    INIT_THUNK16_DDL_VERSION         =  -16;
    public static final int    INIT_THUNK32_DDL_TAMPERED        =  -17;
    public static final int    INIT_THUNK16_DDL_TAMPERED        =  -18;
    public static final int    INIT_THUNK32_DDL_UNKNOWN_ERR     =  -19;
    public static final int    INIT_THUNK16_DDL_UNKNOWN_ERR     =  -20;

    // Return Code values for CKGetAuthorization2() function
    //
    public static final int    AUTH_OK                  =   0;
    public static final int    AUTH_INIT_FAIL           =  -1;
    public static final int    AUTH_DISALLOW_FLOPPY     =  -2;
    public static final int    AUTH_BAD_PATH            =  -3;
    public static final int    AUTH_NOT_PRESENT         =  -4;
    public static final int    AUTH_DIFFERENT           =  -5;
    public static final int    AUTH_BAD_MASTERKEY       =  -6;
    public static final int    AUTH_SITEKEY_CRC         =  -7;
    public static final int    AUTH_TIME_TOO_EARLY      =  -8;
    public static final int    AUTH_TIME_SETBACK        =  -9;
    public static final int    AUTH_TIME_RUNOUT         =  -10;
    public static final int   AUTH_RUNS_RESTR       =  -11;
    public static final int   AUTH_NOT_ENOUGH_RUNS  =  -12;
    public static final int   MISSING_RST_FILE       =  -13;
    public static final int   AUTH_MISSING_RST_FILE  =  -13;
    public static final int   RST_BAD_CRC            =  -14;
    public static final int   AUTH_RST_BAD_CRC       =  -14;
    public static final int   RST_BAD_LOCATION       =  -15;
    public static final int   AUTH_RST_BAD_LOCATION  =  -15;
    public static final int   ENTRY_CHECK_FAIL       =  -16;
    public static final int   AUTH_ENTRY_CHECK_FAIL  =  -16;
    public static final int   AUTH_NETTABLEFILE_FAIL =  -17;
    public static final int   AUTH_NETMAX_EXCEEDED   =  -18;
    public static final int   AUTH_NETWORK_NOT_ALLOWED = -19;
    public static final int   AUTH_RSTFILE_WRITE_PROTECT = -20;
    public static final int   AUTH_TIME_CLOCK_TAMPERING = -21;

    // Error values for CKGetSiteCode() function:
    public static final int    GSC_OK                     =   0;
    public static final int    GSC_CRYPKEY_NOT_INITIALIZED =  -1;
    public static final int    GSC_ENTRY_FILEOPEN_FAIL    =  -2;


    // Site Key add Return Codes:
    public static final int    SITE_KEY_OK                  =   0;
    public static final int    SITE_KEY_ENTRY_CHECK_FAIL    =  -1;
    public static final int    SITE_KEY_ENTRY_CRC_FAIL      =  -2;
    public static final int    SITE_KEY_FILEWRITE_FAILURE   =  -3;
    public static final int    SITE_KEY_NO_LICENSE_TO_ADD_TO =  -4;


    // Return values for CKRegister.
    public static final int    REG_OK                              =    0;
    public static final int    REG_THIS_ALREADY_AUTHORIZED         =   -1;
    public static final int    REG_COULDNOT_OPEN_TARGET_REGFILE    =   -2;
    public static final int    REG_TARGET_ALREADY_REGISTERED       =   -3;
    public static final int    REG_SOURCE_ALREADY_REGISTERED       =   -4;
    public static final int    REG_CANNOT_OPEN_REGFILE             =   -5;
    public static final int    REG_CANNOT_WRITE_REGFILE            =   -6;

    // Return values for Take Over.
    public static final int    TO_OK                                =    0;
    public static final int    TO_THIS_NOT_AUTHORIZED               =   -1;
    public static final int    TO_REGFILE_NOT_FOUND                 =   -2;
    public static final int    TO_REGFILE_CRC_FAILURE               =   -3;
    public static final int    TO_DIFFERENT_APPLICATION             =   -4;
    public static final int    TO_TARGET_ALREADY_HAS_LICENSE        =   -5;
    public static final int    TO_SITEKEYFILE_NOT_FOUND             =   -6;
    public static final int    TO_COULDNOT_WRITE_SITEKEYFILE        =   -7;
    public static final int    TO_RSTKEYFILE_NOT_FOUND              =   -8;
    public static final int    TO_COULDNOT_WRITE_RSTKEYFILE         =   -9;
    public static final int    TO_COULDNOT_WRITE_REGKEYFILE         =  -10;
    public static final int    TO_SOURCE_WRITE_PROTECTED            =  -11;

    // Return values for Take Ownership of Source (Take Initiative).
    public static final int    TI_OK                                =    0;
    public static final int    TI_THIS_ALREADY_AUTHORIZED           =   -1;
    public static final int    TI_HARDDISK_REGFILE_NOT_FOUND        =   -2;
    public static final int    TI_HARDDISK_REGFILE_CRC_FAILURE      =   -3;
    public static final int    TI_REGFILE_NOT_FOUND                 =   -4;
    public static final int    TI_REGFILE_CRC_FAILURE               =   -5;
    public static final int    TI_HARDDISK_REGFILE_MOVED            =   -6;
    public static final int    TI_REG_FILES_DONT_MATCH              =   -7;
    public static final int    TI_SOURCE_HAS_NO_LICENSE             =   -8;
    public static final int    TI_SITEKEYFILE_NOT_FOUND             =   -9;
    public static final int    TI_DIFFERENT_SITEKEY                 =  -10;
    public static final int    TI_COULDNOT_WRITE_SITEKEYFILE        =  -11;
    public static final int    TI_RSTKEYFILE_NOT_FOUND              =  -12;
    public static final int    TI_DIFFERENT_RSTFILE                 =  -13;
    public static final int    TI_COULDNOT_WRITE_RSTKEYFILE         =  -14;


    // Return Codes for DeleteTakeOwner2
    public static final int    DT_OK            =             0;
    public static final int    DT_THIS_NOT_AUTHORIZED  =     -1;
    public static final int    DT_TARGET_APP_NOT_FOUND       = -2;
    public static final int    DT_FLOPPY_NOT_ALLOWED   =     -3;
    public static final int    DT_SITEKEYFILE_NOT_FOUND =    -4;
    public static final int    DT_RSTKEYFILE_NOT_FOUND   =   -5;
    public static final int    DT_COULDNOT_WRITE_SITEKEYFILE = -6;
    public static final int    DT_SOURCE_WRITE_PROTECTED    =-7;
    public static final int    DT_SOURCE_SAME_AS_TARGET  =   -8;

    // Return codes for AddLicense2
    public static final int    AL_OK          =              0;
    public static final int    AL_SOURCE_NOT_AUTHORIZED      =   -1;
    public static final int    AL_TARGET_APP_NOT_FOUND       =  -2;
    public static final int    AL_FLOPPY_NOT_ALLOWED      =    -3;
    public static final int    AL_SITEKEYFILE_NOT_FOUND    =   -4;
    public static final int    AL_RSTKEYFILE_NOT_FOUND     =   -5;
    public static final int    AL_COULDNOT_WRITE_SITEKEYFILE =-6;
    public static final int    AL_TARGET_WRITE_PROTECTED   =  -7;
    public static final int    AL_SOURCE_SAME_AS_TARGET    =  -8;
    public static final int    AL_THIS_IS_AUTHORIZED       =  -9;
    public static final int    AL_LICENSE_SOURCE_NOT_FOUND = -10;
    public static final int    AL_COULD_NOT_INITIALIZE_SOURCE = -11;


    // Return codes for real time reporting function.
    public static final int    MAXRTT      =120;

    // No error.
    public static final int    RTT_OK                   =  0;

    // Anticipated errors.
    public static final int    RTT_COULD_NOT_GET_SITE_CODE =         -1;
    public static final int    RTT_COULD_NOT_GET_SITE_KEY       =    -2;
    public static final int    RTT_COULD_NOT_SAVE_SITE_KEY   =      -3;
    public static final int    RTT_RESERVED_4                   =    -4;

    // Error that shouldn't ever happen.
    public static final int    RTT_BAD_DOS         =                -5;
    public static final int    RTT_BAD_TRUENAME    =                -6;
    public static final int    RTT_NO_REDIRECT     =                -7;
    public static final int    RTT_NO_DPB          =                -8;
    public static final int    RTT_NO_MEM          =                -9;
    public static final int    RTT_CANT_GET_CLUSTER =              -10;
    public static final int    RTT_BAD_STAT          =             -11;
    public static final int    RTT_NO_ROOM            =            -12;
    public static final int    RTT_BAD_SECTOR_READ    =            -13;
    public static final int    RTT_BAD_SECTOR_WRITE   =            -14;
    public static final int    RTT_FILE_SEARCH         =           -15;
    public static final int    RTT_FILE_ACCESS          =          -16;
    public static final int    RTT_FILE_NOT_FOUND        =         -17;
    public static final int    RTT_FILE_OPEN              =        -18;
    public static final int    RTT_DONE_THIS               =       -19;
    public static final int    RTT_NO_SIG               =          -20;
    public static final int    RTT_NO_LISTFILE        =            -21;
    public static final int    RTT_CANT_FIND_DRIVE      =          -22;
    public static final int    RTT_NO_GOOD_PUTS  =                 -23;
    public static final int    RTT_NO_REAL_DRIVE  =                -24;
    public static final int      RTT_32BIT_FILE_ACCESS  =          -25;

    // Error that shouldn't ever happen (32-bit side).
    public static final int    RTT_CLOSE_ALL_FILES      =           -26;
    public static final int    RTT_MAX_RTTREQ_EXCEEDED =            -27;



    // Return values for license kill routine.
    public static final int   KL_OK                         = 0;
    public static final int   KL_CRYPKEY_NOT_INITIALIZED    = -1;
    public static final int    KL_CRYPKEY_NOT_AUTHORIZED   = -2;
    public static final int    KL_LICENSE_WRITE_PROTECTED  = -3;

    /**
     * These two unrelated names share the value -1.
     */
    public static final int   G1_OUT_OF_RANGE           = -1;
    public static final int    GNC_CRYPKEY_NOT_INITIALIZED = -1;

    // Return values for getOption()
    public static final int   OPTION_ON             =      1;
    public static final int   OPTION_OFF            =      0;
    public static final int   OPTION_UNAUTHORIZED   =      -1;
    public static final int   GRI_OK                 =     0;
    public static final int   GRI_INVALID            =    -1;
    public static final int   FLS_NO_NETWORK_LICENSE = -1;
    public static final int   FLS_NETWORK_TABLE_NOT_FOUND = -2;
    public static final int   FLS_COULDNOT_OPEN_USERTABLE_FILE = -3;
    public static final int   FLS_BUFFER_TOO_SMALL = -4;

    /**
     * Function ids passed as the first argument of explainErr. Each id selects which code table
     * the second argument is read against; RegisterDlg, for example, passes EXP_SAVE_SITEKEY_ERR
     * together with a saveSiteKey result.
     */
    public static final int    EXP_AUTH_ERR          =    1;
    public static final int    EXP_GET_SITECODE_ERR   =   2;
    public static final int    EXP_SAVE_SITEKEY_ERR   =   3;
    public static final int    EXP_REG_ERR            =   4;
    public static final int    EXP_TO_ERR             =   5;
    public static final int    EXP_TI_ERR             =   6;
    public static final int    EXP_DT_ERR             =   7;
    public static final int    EXP_INIT_ERR           =   8;
    public static final int    EXP_RTT_ERR            =   9;
    public static final int    EXP_KL_ERR    =           10;
    public static final int    EXP_AL_ERR    =           11;
    public static final int    EXP_FLS_ERR   =           12;
    public static final int    NETWORK_MAX_CHECKTIME = 3600;
    public static final int    MINIMUM_DAYS_FOR_LICENSE_PROMPT = 5;

    /**
     * Option ids accepted by getOption.
     */
    public static final int    OPT_TOUGH = 1;
    public static final int    OPT_TOUGH_EXE = 2;
    public static final int    OPT_TMVOC = 3;
    public static final int    OPT_TOUGH_REACT = 4;
    public static final int    OPT_TETRAD   = 5;
    public static final int    OPT_TOUGHFX = 6;

    private static final int   NUM_OPTIONS = 6;
    /**
     * OPTS and OPT_NAMES are parallel arrays: OPTS[i] is the option id for the label OPT_NAMES[i].
     * SimulatorModePanel indexes both with the same i, so they must keep the same length and
     * order. OPT_TOUGH_EXE (2) is not listed, so it is never offered as a mode.
     */
    public static final int[] OPTS = {1, 3, 4, 5, 6};
    public static final String[] OPT_NAMES = {"TOUGH",
					"TMVOC",
					"TOUGH REACT",
					"TETRAD",
                                        "TOUGH FX"
    };
    
    /**
     * The licensed version is held in four option bits at positions 9 through 12, which getVersion
     * reads back.
     */
    private static final int FIRST_VER_BIT_POS = 9;
    private static final int NUM_VER_BITS = 4;
    public static final int OLDEST_VALID_VERSION = 0;
    public static final int NEWEST_VALID_VERSION = 1;
    public static final int READY_TO_TRY_DAYS = 5;
    public static final int READY_TO_TRY_AUTH = -125829120;
    public static final int READY_TO_TRY_VERSION = 2;

    /**
     * Private native overload that takes only the alert flag and the update-message flag.
     */
    native private int initCrypkey(int showAlert, int dispUpdateMsg);

    /**
     * Initializes the CrypKey software licensing library.
     */
    native public int initCrypkey(String productName, String masterKey,
     String siteKey, int uiAlertOans, int uiUpdateMsgOnOff);

    native public void endCrypkey();

    /**
     * Reached only through the public getAuthorization delegate.
     */
    native private int getAuthorization2(int op);

    /**
     * Returns the authorization code reported by CrypKey for this
     * product (AUTH_OK or one of the AUTH_* error codes).
     * @param   op  passed through to the native authorization check
     */
    public int getAuthorization(int op){
        // op is passed through unchanged and is not checked on the Java side.
        return getAuthorization2(op);
    }

    /**
     * iFunc is one of the EXP_* ids and iErr the code returned by that function; the result is the
     * text shown to the user.
     */
    native public String explainErr(int iFunc, int iErr);

    /**
     * Returns whether the user is licensed to use the option provided.
     * If this function cannot establish the legality of using the
     * feature (library initialization fails for some reason) it
     * returns OPTION_UNAUTHORIZED.
     */
    public int getOption(int iOption)
    {
	// The public form always passes 12 as the reserved first argument, so callers supply only the
	// option id.
	return getOption(12, iOption);
    }
    private native int getOption(int uiReserved, int iOption);

    /**
     * Returns a bit flag indicating the level for which the license
     * is granted. This allows us to license the same build for different
     * levels, such as educational and evaluation.
     */
    public int getLevel()
    {
	// As with getOption, the reserved argument is fixed here and callers pass nothing.
	return getLevel(12);
    }
    private native int getLevel(int uiReserved);

    /**
     * Returns the licensed version, assembled from the version option
     * bits, most significant bit first.
     */
    public int getVersion(){
        // Example: if bits 12 and 11 are off and bits 10 and 9 are on, the trace is 0, 0, 0*2+1=1,
        // 1*2+1=3, so the version is 3. The result always lies in 0..15.
        int version = 0;
        // The loop runs i from 12 down to 9, making four getOption calls.
        for (int i = FIRST_VER_BIT_POS + NUM_VER_BITS - 1; i >= FIRST_VER_BIT_POS; i--){
            int opt = getOption(i);
            // Shifting before adding makes the first bit read (position 12) the most significant
            // bit.
            version <<= 1;
            // Any result other than OPTION_ON, including OPTION_UNAUTHORIZED, adds a zero bit. A
            // failed check therefore yields a lower version rather than an error.
            if (opt == OPTION_ON){
                version++;
            }
        }
        return version;
    }

    public native int readyToTryDays(int days, short y, short m, short d);

    private native String getSiteCode2();

        /**
     * Returns the Site Code provided by CrypKey that corresponds to
     * this machine and software package.
     */
    public String getSiteCode()
    {
	// Plain delegate to the private native call.
	return getSiteCode2();
    }

    /**
     * Returns a SITE_KEY_* status; RegisterDlg calls this on every validation.
     */
    public native int saveSiteKey(String siteKey);

    /**
     * getLicenseDesc reads 0 as unlimited, 1 as time-limited and 2 as run-limited; any other value
     * is reported as no license.
     */
    public native int getAuthOpt();

    /**
     * Days or runs depending on getAuthOpt; compared with 5 and 30 in getLicenseDesc.
     */
    public native int getNumAllowed();

    public native int getNumUsed();

    /**
     * Builds a multi-line summary from getAuthOpt, getLevel, getNumUsed and getNumAllowed. Labels
     * go through Intl.__ for translation.
     */
    public String getLicenseDesc()
    {
	// Auth type and level are each queried once and reused in every branch below.
	final int auth = getAuthOpt();
	String restrStr = "";
	int level = getLevel();

	// A level other than 0, 1 or 2 leaves restrStr empty, so no restriction line is added.
	switch(level)
	{
	case LicenseManager.RESTR_NONE:
	    restrStr = "\nRestriction: EVALUATION USE ONLY";
	    break;

	case LicenseManager.RESTR_TIME:
	    restrStr = "\nRestriction: EDUCATIONAL USE ONLY";
	    break;

	case LicenseManager.RESTR_RUNS:
	    restrStr = "\nRestriction: RESEARCH USE ONLY";
	    break;
	}

	String str;
	if (auth == 0)
	{
	    str = Intl.__("Current License") + ": " + Intl.__("Unlimited") + restrStr;
	}
	else if (auth == 1)
	{
	    // allowed is read once and serves both to choose the period text and to fill the "Days
	    // licensed" line.
	    final int allowed = getNumAllowed();
	    String licStr;
	    // Example: allowed 5 with level 0 gives the grace-period text; allowed 30 with level 0
	    // gives the trial text; allowed 30 with level 1 falls through to "Time-Limited".
	    if(allowed == 5 && level == 0)
	    {
		licStr = Intl.__("5-Day Grace Period\nPlease register to activate 30-Day Trial");
	    }
	    else if (allowed == 30 && level == 0)
	    {
		licStr = Intl.__("30-Day Trial Period");
	    }
	    else
	    {
		licStr = Intl.__("Time-Limited");
	    }
	    // Line order is: license kind with restriction, then days used, then days licensed,
	    // separated by newlines.
	    str = Intl.__("Current License") + ": " + licStr +
		restrStr + "\n" +
		Intl.__("Days used") + ": " + getNumUsed() + "\n" +
		Intl.__("Days licensed") + ": " + allowed;
	}
	else if (auth == 2)
	{
	    // In the run-limited case getNumUsed is queried before getNumAllowed, each called inline.
	    str = Intl.__("Current License") + ": " +
		Intl.__("Runs limited") + restrStr + "\n" +
		Intl.__("Runs used") + ": " + getNumUsed() + "\n" +
		Intl.__("Runs licensed") + ": " + getNumAllowed();
	}
	else
	{
	    // Covers every other auth value, negatives included.
	    str = Intl.__("Current License") + ": " + Intl.__("None") + restrStr; 
	}

	return str;
    }

     /**
      * Removes the license from this computer.
      */
    native public LMReturn killLicense();

}
