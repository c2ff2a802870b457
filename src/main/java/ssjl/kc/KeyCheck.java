/*
 * Wraps a set of licence-key operations, inherited from Ekc, in one stateful object whose public
 * fields serve as both inputs and results. Callers first set the identification fields (SrvIdx,
 * KeyID, ProgramID, ModuleID, KeyLocation, and for some calls InitLicenseKey, KeyValueCode or the
 * server fields), then call an operation. Nearly every operation clears ErrCode, ErrType and
 * ErrStr with InitResProp, makes one inherited call, sorts the code with setErrType and fetches
 * its text with GetErrStr, returning true only for code 0; an UnsatisfiedLinkError becomes
 * EXCEPTION_ERR through HandleException. Successful property queries copy a KeyProperties buffer
 * into the public key fields, which IsModuleEnabled and IsItemEnabled then test bit by bit. Two
 * independent background-check threads, one per SetBackgroundCheck family, are replaced on each
 * successful setup call.
 */
package ssjl.kc;

import javax.swing.JOptionPane;

import ssjl.Ekc;

/**
 * Every operation overwrites the shared ErrCode, ErrType and ErrStr fields without any locking, so
 * these fields describe only the most recent call made on this instance.
 */
public class KeyCheck extends Ekc
// -----------------------------------------------------------------------------
{

// -----------------------------------------------------------------------------
// Constants
// -----------------------------------------------------------------------------

	public final static int MAX_REGID				=	240;
	public final static int MAX_LICKEY				=	240;
	/**
	 * Passed as the message buffer limit by NetKeyCheckOut and NetKeyReturn, whose messages come
	 * from that buffer rather than from GetErrStr.
	 */
	public final static int MAX_ERRSTR				=	128;
	public final static int MAX_KEY_DATA			=	64;
	public final static int MAX_USER				=	999;
	public final static int MAX_INSTALL				=	999;
	public final static int MAX_DAY					=	999;
	public final static int MAX_DAY_PERIOD			=	-1;
	public final static int MAX_EXEC				=	9999;
	public final static int MAX_MODULE				=	30;
	public final static int NUMDAYS_YEAR			=	365;
	public final static int LOCAL_SRV				=	0;
	public final static int NETWORK_SRV				=	1;
	public final static int NETWORK_ROAM_SRV		=	6;
	public final static int DEFAULT_KEY_LOCATION	=	0;
	public final static int USB_KEY_LOCATION		=	30;
	public final static int DEFAULT_DIALOG_BOX		=	0;
	public final static int HTML_DIALOG_BOX			=	1;
	public final static int RESTRICT_TERMINAL_SERVER	=	1;
	/**
	 * Timeout passed by the no-argument NetKeyConnect when the caller gives none.
	 */
	public final static int NETKEY_TIMEOUT			=	60000;
	/**
	 * Each of these values (1, 2, 32, 256, 512, 65536, 131072) is a single distinct bit, so any of
	 * them can be ORed into one flag word without overlap.
	 */
	public final static int BLOCK_MULTI_PROCESSES	=	1;
	public final static int BLOCK_TERMINAL_SERVER	=	2;
	public final static int DETECTION_PROMPT		=	32;
	public final static int LOCAL_RESTRICT_TERMINAL_SERVER	=	256;
	public final static int LOCAL_RKU				=	512;
	public final static int NETWORK_RESTRICT_TERMINAL_SERVER	=	65536;
	public final static int NETWORK_RKU				=	131072;
	public final static int SILENT_MODE_FLAG		=	1;
	public final static int FAIL_IF_EXISTS			=	1;
	public final static int CHECK_READY_UPGRADE		=	2;
	public final static int INST_UPGRADE_LICENSE	=	4;
	public final static int OPT_LICENSE_UPGRADE		=	64;
	public final static int OPT_NODE_LOCKED_DONGLE	=	16;
	public final static int OPT_NON_GENUINE			=	1073741824;
	public final static int NO_UPDATING_EXEC_COUNT	=	1;

	/**
	 * Result codes. setErrType sorts some of them into the TErrType groups, and any other nonzero
	 * code, EXCEPTION_ERR included, falls into errError.
	 */
	public final static int SUCCESS					=	0;
	public final static int EXPIRED_DATE			=	37;
	public final static int ERR_INVALID_DATE		=	294;
	public final static int EXPIRED_EXEC			=	53;
	public final static int ERR_MODULE				=	68;
	public final static int ERR_NOT_ALLOW_REEVAL	=	42;
	public final static int ERR_LOAD_KEYDEVICE		=	315;
	public final static int ERR_KEYDEVICE			=	316;
	public final static int ERR_MATCH_KEYDEVICE		=	317;
	public final static int ERR_DISK				=	262;
	public final static int ERR_LOAD_KEY			=	283;
	public final static int ERR_WRITE_KEY			=	286;
	public final static int ERR_MAKE_KEY			=	289;
	public final static int ERR_DESTROY_KEY			=	292;
	public final static int ERR_LICKEY				=	63;
	public final static int ERR_REGID				=	62;
	public final static int ERR_LICENSING			=	74;
	public final static int ERR_NOT_ALLOW_VM		=	44;
	public final static int ERR_ALREADY_RUN			=	65;
	public final static int ERR_ILLEGAL_OPR			=	66;
	public final static int ERR_KEY_NOT_FOUND		=	18;
	public final static int ERR_INSTALL				=	12;
	public final static int ERR_INIT				=	94;
	public final static int ERR_KEY_EXISTS			=	529;
	public final static int ERR_INIT_EXISTS			=	607;
	public final static int ERR_UNREG_VER			=	77;
	public final static int ERR_NETKEY_CONFIG		=	80;
	public final static int ERR_NETKEY_CONNECT		=	337;
	public final static int ERR_NETKEY_KEY			=	338;
	public final static int ERR_NETKEY_COUNTER		=	83;
	public final static int ERR_NETKEY_LOCAL		=	84;
	public final static int ERR_NETKEY_PRIVATE		=	85;
	public final static int ERR_NETKEY_ACCESS		=	86;
	public final static int ERR_NETKEY_IDENT		=	87;
	/**
	 * Stored by HandleException when a call throws UnsatisfiedLinkError, so callers can tell a
	 * link failure apart from a result the call itself returned.
	 */
	public final static int EXCEPTION_ERR			=	90;
	public final static int UNKNOWN_ERR				=	99;

	/**
	 * Flag bits for RegIDFormat. fmtShowAllSig 0x000F equals 0x1|0x2|0x4|0x8, the four signature
	 * bits together. GetRegID ORs the format into its flag, and the validation setups shift it
	 * left by 12.
	 */
	public class TRegIDFormat
	// -------------------------------------------------------------------------
	{
		public final static int fmtDefault				=	0x0000;
		public final static int fmtShowAllSig			=	0x000F;
		public final static int fmtShowHDDSig			=	0x0001;
		public final static int fmtShowCPUSig			=	0x0002;
		public final static int fmtShowBIOSSig			=	0x0004;
		public final static int fmtShowEthernetSig		=	0x0008;
		public final static int fmtShowLicenseStatus	=	0x0100;
	}

	/**
	 * Values that setErrType stores in ErrType, grouping the many ErrCode values into a few kinds
	 * a caller can branch on.
	 */
	public class TErrType
	// -------------------------------------------------------------------------
	{
		public final static int errSuccess				=	0;
		public final static int errError				=	1;
		public final static int errExpire				=	2;
		public final static int errSystemChange			=	3;
		public final static int errLicenseRequired		=	4;
		public final static int errKeyExists			=	5;
		public final static int errKeyNotFound			=	6;
	}

	/**
	 * The insUtil values are not separate bits: 0x0300 equals 0x0100|0x0200, so a single-bit test
	 * cannot tell insUtilDestroy from the other two.
	 */
	public class TInstantType
	// -------------------------------------------------------------------------
	{
		public final static int insDetection			=	0x0000;
		public final static int insDetectionNoDlg		=	0x0040;
		public final static int insDetectionSilent		=	0x0080;
		public final static int insCheckIsRegistered	=	0x0010;
		public final static int insUtilRegister			=	0x0100;
		public final static int insUtilTransfer			=	0x0200;
		public final static int insUtilDestroy			=	0x0300;
		public final static int insUtilRemake			=	0x0400;
	}

	/**
	 * Command bits for SetInternalKey. They are distinct single bits, so both can be sent together
	 * as 0x0003.
	 */
	public class TInternalKeyCmd
	// -------------------------------------------------------------------------
	{
		public final static int inkSetNonGenuineFlag	=	0x0001;
		public final static int inkInvalidateLicense	=	0x0002;
	}

	/**
	 * The three low values are single flags. The ServerConnectionRequired values share bits 8 to
	 * 11 as one code (0x0300 is 0x0100|0x0200), so only one of them may be ORed in. Any
	 * RegIDFormat shifted left 12 sits above them: 0x000F << 12 is 0xF000, which does not touch
	 * 0x0F00.
	 */
	public class TValidationCmd
	// -------------------------------------------------------------------------
	{
		public final static int vldAutoLicenseUpdateValidation				=	0x0001;
		public final static int vldGenuineLicenseValidation					=	0x0002;
		public final static int vldInvalidateLicenseIfNotGenuine			=	0x0004;
		public final static int vldServerConnectionRequiredEvery001Day		=	0x0100;
		public final static int vldServerConnectionRequiredEvery002Days		=	0x0200;
		public final static int vldServerConnectionRequiredEvery003Days		=	0x0300;
		public final static int vldServerConnectionRequiredEvery004Days		=	0x0400;
		public final static int vldServerConnectionRequiredEvery005Days		=	0x0500;
		public final static int vldServerConnectionRequiredEvery006Days		=	0x0600;
		public final static int vldServerConnectionRequiredEvery007Days		=	0x0700;
		public final static int vldServerConnectionRequiredEvery030Days		=	0x0900;
		public final static int vldServerConnectionRequiredEvery060Days		=	0x0A00;
		public final static int vldServerConnectionRequiredEvery090Days		=	0x0B00;
		public final static int vldServerConnectionRequiredEvery120Days		=	0x0C00;
		public final static int vldServerConnectionRequiredEvery150Days		=	0x0D00;
		public final static int vldServerConnectionRequiredEvery180Days		=	0x0E00;
		public final static int vldServerConnectionRequiredEvery210Days		=	0x0F00;
	}

	/**
	 * Each minutes reminder ends in the low nibble 4, and the bits above that nibble hold the
	 * number in its name: 0x00A4 is 10 << 4 | 4. The one-hour value 0x0010 has a low nibble of 0.
	 */
	public class TBackgroundCheckCmd
	// -------------------------------------------------------------------------
	{
		public final static int bgcDefault						=	0x0000;
		public final static int bgcCheckAtBeginning				=	0x0001;
		public final static int bgcCallbackAllResults			=	0x0002;
		public final static int bgcEvaluationReminder01Minute	=	0x0014;
		public final static int bgcEvaluationReminder03Minutes	=	0x0034;
		public final static int bgcEvaluationReminder05Minutes	=	0x0054;
		public final static int bgcEvaluationReminder10Minutes	=	0x00A4;
		public final static int bgcEvaluationReminder15Minutes	=	0x00F4;
		public final static int bgcEvaluationReminder20Minutes	=	0x0144;
		public final static int bgcEvaluationReminder30Minutes	=	0x01E4;
		public final static int bgcEvaluationReminder01Hour		=	0x0010;
	}

	/**
	 * cnlServer 0x0003 contains the cnlUSBKey bit 0x0001, so a plain bit test for the USB value
	 * also matches the server value.
	 */
	public class TConnectLessType
	// -------------------------------------------------------------------------
	{
		public final static int cnlUSBKey				=	0x0001;
		public final static int cnlServer				=	0x0003;
	}

// -----------------------------------------------------------------------------
// Member variables
// -----------------------------------------------------------------------------

	// Thread
	private BackgroundCheckThread objBc;
	/**
	 * Runnable and thread for the check started by SetBackgroundCheck. A later successful setup
	 * call interrupts this thread and replaces it.
	 */
	private Thread objBcThread;

	// Thread
	private BackgroundCheckThread objClientBc;
	/**
	 * A separate pair used by SetClientBackgroundCheck. The two checks can run at the same time,
	 * and restarting one leaves the other untouched.
	 */
	private Thread objClientBcThread;

	// Callback function
	private ResultProcObj objCallback;

	// Callback function(client)
	private ResultProcObj objClientCallback;

	// I/O variables
	public String	InitLicenseKey;
	/**
	 * Service index passed first to nearly every call. Both constructors leave it at 0, and
	 * OpenKeySrv does not change it.
	 */
	public int		SrvIdx;
	public int		KeyID;
	public int		ProgramID;
	public int		ModuleID;
	/**
	 * The key location used by every key call. InstallKey and RemoveKey also take a second
	 * location as an argument.
	 */
	public int		KeyLocation;
	/**
	 * Format bits from TRegIDFormat. They are ORed into GetRegID's flag and shifted left 12 in the
	 * validation setups.
	 */
	public int		RegIDFormat;
	public String	AppPath;
	/**
	 * Read only by InstantProtection.
	 */
	public String	SystemImageFile;

	/**
	 * Set to "" before each registration call and filled only when that call succeeds.
	 */
	public String	RegistrationID;

	/**
	 * Filled by DestroyLicense on success, otherwise "".
	 */
	public String	DestroyCode;
	/**
	 * Filled by TransferLicense on success, otherwise "".
	 */
	public String	LicKeyTran;

	/**
	 * From here to LicUpgradeID, the fields are filled only by KeyPropStrcToKeyProp after a
	 * successful query, and cleared only by InitKeyProp in the constructors.
	 */
	public int		KeyType;
	public int		LicenseMode;
	public int		UserID;
	public int		MaxInstall;
	public int		InstallCount;
	public int		InstallLeft;
	public int		MaxInit;
	public int		InitCount;
	public int		InitLeft;
	public int		MaxUser;
	public int		MaxExec;
	public int		ExecCount;
	public int		ExecLeft;
	public int		MaxDay;
	public int		DayCount;
	public int		DayLeft;
	public int		MaxYear;
	public int		YearCount;
	public int		YearLeft;
	public int		MaxDayPeriod;
	public int		DayCountPeriod;
	public int		DayLeftPeriod;
	public int		ExpYear;
	public int		ExpMonth;
	public int		ExpDay;
	public int		Options;
	/**
	 * Bit mask tested by IsModuleEnabled: bit n-1 stands for module n.
	 */
	public int		Modules;
	public String	KeyData;
	/**
	 * Items1 to Items4 are 64-bit masks tested by IsItemEnabled, which selects one of them with
	 * its first argument.
	 */
	public long		Items1;
	public long		Items2;
	public long		Items3;
	public long		Items4;
	public int		LicUpgradeID;

	/**
	 * Input for SetKeyValue, which must be set before that call.
	 */
	public String	KeyValueCode;

	/**
	 * Four address, port and host slots read by NetKeyConnect(int). Slots left unset are sent as
	 * "" and 0 from InitProp.
	 */
	public String	ServerAddress;
	public int		ServerPort;
	public String	ServerHost;
	public String	ServerAddress2;
	public int		ServerPort2;
	public String	ServerHost2;
	public String	ServerAddress3;
	public int		ServerPort3;
	public String	ServerHost3;
	public String	ServerAddress4;
	public int		ServerPort4;
	public String	ServerHost4;

	/**
	 * Local record of the last successful login or logout. IsLoggedIn does not read it and asks
	 * the server again instead.
	 */
	public boolean	LoggedIn;

	/**
	 * Result of the last operation. InitResProp sets it to 0 before each call, so 0 after a call
	 * means success.
	 */
	public int		ErrCode;
	public int		ErrType;
	public String	ErrStr;

// -----------------------------------------------------------------------------
// Initiation
// -----------------------------------------------------------------------------

	public KeyCheck()
	// -------------------------------------------------------------------------
	{

		// Fills the public fields with 0, "" or false. SrvIdx, KeyID and the other identifiers
		// stay 0 until the caller assigns them.
		InitProp();
		InitKeyProp();
		InitResProp();

		// Background check
		this.objBc = null;
		// No background thread exists until a setup call succeeds.
		this.objBcThread = null;

		// Background check(Client)
		this.objClientBc = null;
		this.objClientBcThread = null;

		// Callback function
		this.objCallback = new ResultProcObj();

		// Callback function(Client)
		this.objClientCallback = new ResultProcObj();

	}

	public KeyCheck
	(
		int nKeyID,
		int nProgramID,
		int nModuleID,
		int nKeyLocation,
		String strInitLicenseKey,
		String strAppPath
	)
	// -------------------------------------------------------------------------
	{

		// The reset has to come before the assignments below, because InitProp clears the same
		// fields and would otherwise erase the arguments.
		InitProp();
		InitKeyProp();
		InitResProp();

		// I/O initialization
		KeyID = nKeyID;
		ProgramID = nProgramID;
		ModuleID = nModuleID;
		KeyLocation = nKeyLocation;
		InitLicenseKey = strInitLicenseKey;
		// Goes through SetAppPath so the path is also passed to H9A. A link failure there is
		// ignored, and AppPath is still set.
		SetAppPath(strAppPath);

		// Background check
		this.objBc = null;
		this.objBcThread = null;

		// Background check(Client)
		this.objClientBc = null;
		this.objClientBcThread = null;

		// Callback function
		this.objCallback = new ResultProcObj();

		// Callback function(Client)
		this.objClientCallback = new ResultProcObj();

	}

// -----------------------------------------------------------------------------
// Service control
// -----------------------------------------------------------------------------

	public boolean OpenKeySrv
	(
		int nService
	)
	// -------------------------------------------------------------------------
	{

		try
		{

			InitResProp();
			// nService selects the service only for this call and is not stored. Later calls keep
			// using the SrvIdx field.
			ErrCode = H33
			(
				nService,
				KeyID,
				ProgramID
			);
			setErrType(ErrCode);
			ErrStr = GetErrStr(ErrCode);

			// Every boolean operation in this class uses this rule: only code 0 counts as success,
			// and the detail is left in ErrCode, ErrType and ErrStr.
			if(ErrCode != 0)	return false;
			else				return true;

		}
		catch(UnsatisfiedLinkError e)
		{

			// Turns a link failure into EXCEPTION_ERR with the exception message as ErrStr, in
			// place of a code from the call.
			HandleException(e.getMessage());
			return false;

		}

	}

	/**
	 * Returns nothing, so a caller can learn the outcome only from ErrCode, ErrType and ErrStr
	 * afterwards.
	 */
	public void CloseKeySrv(int nService)
	// -------------------------------------------------------------------------
	{

		try
		{

			InitResProp();
			ErrCode = H34(nService);
			setErrType(ErrCode);
			ErrStr = GetErrStr(ErrCode);

		}
		catch(UnsatisfiedLinkError e)
		{

			HandleException(e.getMessage());

		}

	}

	public boolean TerminateKeySrv
	(
		int nService
	)
	// -------------------------------------------------------------------------
	{

		try
		{

			InitResProp();
			ErrCode = H99(nService);
			setErrType(ErrCode);
			ErrStr = GetErrStr(ErrCode);

			if(ErrCode != 0)	return false;
			else				return true;

		}
		catch(UnsatisfiedLinkError e)
		{

			HandleException(e.getMessage());
			return false;

		}

	}

	public int SetKeyCache
	(
		int dwFlag
	)
	// -------------------------------------------------------------------------
	{

		// Returns the raw code and skips the try/catch and result-field updates used elsewhere. An
		// UnsatisfiedLinkError therefore reaches the caller, and ErrCode keeps its earlier value.
		return H11(SrvIdx, dwFlag);

	}

// -----------------------------------------------------------------------------
// Obtaining error string
// -----------------------------------------------------------------------------

	public String GetErrStr
	(
		int nErrCode
	)
	// -------------------------------------------------------------------------
	{

		// The text is looked up for SrvIdx, not for the service a caller may have passed to
		// OpenKeySrv.
		StringRef strBuf = new StringRef();

		try
		{

			H35(SrvIdx, nErrCode, strBuf);
			return strBuf.Value;

		}
		catch(UnsatisfiedLinkError e)
		{

			// Returns "" without calling HandleException, so a failed lookup leaves ErrCode and
			// ErrType as the calling method set them.
			return "";

		}

	}

// -----------------------------------------------------------------------------
// Registration
// -----------------------------------------------------------------------------

	public boolean InitLicKey()
	// -------------------------------------------------------------------------
	{

		StringRef strRegIDBuf = new StringRef();

		try
		{

			InitResProp();
			// Cleared before the call, so a failure leaves "" rather than an ID from an earlier
			// call.
			RegistrationID = "";
			// Sends InitLicenseKey together with the RegIDFormat field as it stands.
			ErrCode = H6A
			(
				SrvIdx,
				KeyID,
				ProgramID,
				ModuleID,
				KeyLocation,
				InitLicenseKey,
				strRegIDBuf,
				RegIDFormat
			);
			setErrType(ErrCode);
			ErrStr = GetErrStr(ErrCode);

			if(ErrCode != 0)
			{

				return false;

			}
			else
			{

				RegistrationID = strRegIDBuf.Value;
				return true;

			}

		}
		catch(UnsatisfiedLinkError e)
		{

			HandleException(e.getMessage());
			return false;

		}

	}

	public boolean GetRegID
	(
		int dwRegIDFlag
	)
	// -------------------------------------------------------------------------
	{

		StringRef strRegIDBuf = new StringRef();

		try
		{

			InitResProp();
			RegistrationID = "";
			// RegIDFormat is ORed with the per-call flag: a format of 0x0001 with fmtShowCPUSig
			// 0x0002 sends 0x0003. The field itself is not changed.
			ErrCode = H6B
			(
				SrvIdx,
				KeyID,
				ProgramID,
				ModuleID,
				KeyLocation,
				strRegIDBuf,
				RegIDFormat | dwRegIDFlag
			);
			setErrType(ErrCode);
			ErrStr = GetErrStr(ErrCode);

			if(ErrCode != 0)
			{

				return false;

			}
			else
			{

				RegistrationID = strRegIDBuf.Value;
				return true;

			}

		}
		catch(UnsatisfiedLinkError e)
		{

			HandleException(e.getMessage());
			return false;

		}

	}

	public boolean RemakeLicense()
	// -------------------------------------------------------------------------
	{

		// A dwCmd of 0 is the default command.
		return RemakeLicense(0);

	}

	public boolean RemakeLicense(int dwCmd)
	// -------------------------------------------------------------------------
	{

		StringRef strRegIDBuf = new StringRef();

		try
		{

			InitResProp();
			RegistrationID = "";
			// Takes the same inputs as InitLicKey, plus dwCmd placed before RegIDFormat.
			ErrCode = H67
			(
				SrvIdx,
				KeyID,
				ProgramID,
				ModuleID,
				KeyLocation,
				InitLicenseKey,
				strRegIDBuf,
				dwCmd,
				RegIDFormat
			);
			setErrType(ErrCode);
			ErrStr = GetErrStr(ErrCode);

			if(ErrCode != 0)
			{

				return false;

			}
			else
			{

				RegistrationID = strRegIDBuf.Value;
				return true;

			}

		}
		catch(UnsatisfiedLinkError e)
		{

			HandleException(e.getMessage());
			return false;

		}

	}

	public boolean IsRegistered()
	// -------------------------------------------------------------------------
	{

		// Refreshes the public key fields as a side effect. Any failure, including a link error,
		// counts as not registered.
		if(!GetKeyProperties())	return false;

		// A LicenseMode of 0 is read as unregistered, and any other value as registered.
		if(LicenseMode == 0)	return false;
		else					return true;

	}

// -----------------------------------------------------------------------------
// License key
// -----------------------------------------------------------------------------

	public boolean CheckLicKey
	(
		String strLicKey
	)
	// -------------------------------------------------------------------------
	{

		try
		{

			InitResProp();
			// Takes the same arguments as the one-argument PutLicKey but goes through H5C. Only
			// the result fields change here.
			ErrCode = H5C
			(
				SrvIdx,
				KeyID,
				ProgramID,
				ModuleID,
				KeyLocation,
				strLicKey
			);
			setErrType(ErrCode);
			ErrStr = GetErrStr(ErrCode);

			if(ErrCode != 0)	return false;
			else				return true;

		}
		catch(UnsatisfiedLinkError e)
		{

			HandleException(e.getMessage());
			return false;

		}

	}

	public boolean PutLicKey
	(
		String strLicKey
	)
	// -------------------------------------------------------------------------
	{

		try
		{

			InitResProp();
			ErrCode = H5B
			(
				SrvIdx,
				KeyID,
				ProgramID,
				ModuleID,
				KeyLocation,
				strLicKey
			);
			setErrType(ErrCode);
			ErrStr = GetErrStr(ErrCode);

			if(ErrCode != 0)	return false;
			else				return true;

		}
		catch(UnsatisfiedLinkError e)
		{

			HandleException(e.getMessage());
			return false;

		}

	}

	public boolean PutLicKey
	(
		String strLicKey,
		int nLicUpgradeID
	)
	// -------------------------------------------------------------------------
	{

		try
		{

			InitResProp();
			// The upgrade form goes through H6D and always passes 0 as the last argument.
			ErrCode = H6D
			(
				SrvIdx,
				KeyID,
				ProgramID,
				ModuleID,
				KeyLocation,
				strLicKey,
				nLicUpgradeID,
				0
			);
			setErrType(ErrCode);
			ErrStr = GetErrStr(ErrCode);

			if(ErrCode != 0)	return false;
			else				return true;

		}
		catch(UnsatisfiedLinkError e)
		{

			HandleException(e.getMessage());
			return false;

		}

	}

	public boolean TransferLicense
	(
		String strRegIDTran
	)
	// -------------------------------------------------------------------------
	{

		StringRef strLicKeyBuf = new StringRef();

		try
		{

			InitResProp();
			// Cleared first, so after a failure LicKeyTran holds "" rather than an older key.
			LicKeyTran = "";
			// Passes no ModuleID, unlike the registration calls.
			ErrCode = H61
			(
				SrvIdx,
				KeyID,
				ProgramID,
				KeyLocation,
				strRegIDTran,
				strLicKeyBuf
			);
			setErrType(ErrCode);
			ErrStr = GetErrStr(ErrCode);

			if(ErrCode != 0)
			{

				return false;

			}
			else
			{

				LicKeyTran = strLicKeyBuf.Value;
				return true;

			}

		}
		catch(UnsatisfiedLinkError e)
		{

			HandleException(e.getMessage());
			return false;

		}

	}

// -----------------------------------------------------------------------------
// Key check
// -----------------------------------------------------------------------------

	public boolean CheckKey()
	// -------------------------------------------------------------------------
	{

		try
		{

			InitResProp();
			// Leaves the public key fields as they were. Use GetKeyProperties to refresh them.
			ErrCode = H36
			(
				SrvIdx,
				KeyID,
				ProgramID,
				ModuleID,
				KeyLocation
			);
			setErrType(ErrCode);
			ErrStr = GetErrStr(ErrCode);

			if(ErrCode != 0)	return false;
			else				return true;

		}
		catch(UnsatisfiedLinkError e)
		{

			HandleException(e.getMessage());
			return false;

		}

	}

// -----------------------------------------------------------------------------
// Key info
// -----------------------------------------------------------------------------

	public boolean GetKeyProperties()
	// -------------------------------------------------------------------------
	{

		KeyProperties KeyPropBuf = new KeyProperties();

		try
		{

			InitResProp();
			ErrCode = H39
			(
				SrvIdx,
				KeyID,
				ProgramID,
				ModuleID,
				KeyLocation,
				KeyPropBuf
			);
			setErrType(ErrCode);
			ErrStr = GetErrStr(ErrCode);
			// Copies only on success. After a failure, the key fields keep what the last
			// successful query left there.
			if(ErrCode == 0)	KeyPropStrcToKeyProp(KeyPropBuf);

			if(ErrCode != 0)	return false;
			else				return true;

		}
		catch(UnsatisfiedLinkError e)
		{

			HandleException(e.getMessage());
			return false;

		}

	}

	public String GetKeyData
	(
		int nDataAddr,
		int nDataCount
	)
	// -------------------------------------------------------------------------
	{

		StringRef strDataBuf = new StringRef();

		try
		{

			InitResProp();
			ErrCode = H3A
			(
				SrvIdx,
				KeyID,
				ProgramID,
				ModuleID,
				KeyLocation,
				nDataAddr,
				nDataCount,
				strDataBuf
			);
			setErrType(ErrCode);
			ErrStr = GetErrStr(ErrCode);

			// On failure this returns "". That looks the same as empty data, so callers must check
			// ErrCode to tell the two apart.
			if(ErrCode != 0)	return "";
			else				return strDataBuf.Value;

		}
		catch(UnsatisfiedLinkError e)
		{

			HandleException(e.getMessage());
			return "";

		}


	}

	public boolean PutKeyData
	(
		int nDataAddr,
		int nDataCount,
		String strDataIn
	)
	// -------------------------------------------------------------------------
	{

		try
		{

			InitResProp();
			ErrCode = H3B
			(
				SrvIdx,
				KeyID,
				ProgramID,
				ModuleID,
				KeyLocation,
				nDataAddr,
				nDataCount,
				strDataIn
			);
			setErrType(ErrCode);
			ErrStr = GetErrStr(ErrCode);

			if(ErrCode != 0)	return false;
			else				return true;

		}
		catch(UnsatisfiedLinkError e)
		{

			HandleException(e.getMessage());
			return false;

		}

	}

	public boolean UpdateLimitKey()
	// -------------------------------------------------------------------------
	{

		return UpdateLimitKey(0);

	}

	public boolean UpdateLimitKey(int dwCmd)
	// -------------------------------------------------------------------------
	{

		KeyProperties KeyPropBuf = new KeyProperties();

		try
		{

			InitResProp();
			// dwCmd goes to H3C, and the properties it returns replace the public key fields only
			// on success.
			ErrCode = H3C
			(
				SrvIdx,
				KeyID,
				ProgramID,
				ModuleID,
				KeyLocation,
				dwCmd,
				KeyPropBuf
			);
			setErrType(ErrCode);
			ErrStr = GetErrStr(ErrCode);

			if(ErrCode != 0)
			{

				return false;

			}
			else
			{

				KeyPropStrcToKeyProp(KeyPropBuf);
				return true;

			}

		}
		catch(UnsatisfiedLinkError e)
		{

			HandleException(e.getMessage());
			return false;

		}

	}

// -----------------------------------------------------------------------------
// Key utilization
// -----------------------------------------------------------------------------

	public boolean InstallKey(int nHDKeyLocation)
	// -------------------------------------------------------------------------
	{

		// An install flag of 0 is the default.
		return InstallKey(nHDKeyLocation, 0);

	}

	public boolean InstallKey
	(
		int nHDKeyLocation,
		int dwInstFlag
	)
	// -------------------------------------------------------------------------
	{

		KeyProperties KeyPropBuf = new KeyProperties();

		try
		{

			InitResProp();
			// Passes both the current KeyLocation and the target nHDKeyLocation, and no ModuleID.
			ErrCode = H3E
			(
				SrvIdx,
				KeyID,
				ProgramID,
				KeyLocation,
				nHDKeyLocation,
				KeyPropBuf,
				dwInstFlag
			);
			setErrType(ErrCode);
			ErrStr = GetErrStr(ErrCode);

			if(ErrCode == 0)	KeyPropStrcToKeyProp(KeyPropBuf);

			if(ErrCode != 0)	return false;
			else					return true;

		}
		catch(UnsatisfiedLinkError e)
		{

			HandleException(e.getMessage());
			return false;

		}

	}

	public boolean RemoveKey(int nHDKeyLocation)
	// -------------------------------------------------------------------------
	{

		KeyProperties KeyPropBuf = new KeyProperties();

		try
		{

			InitResProp();
			// Same arguments as InstallKey, with the flag fixed at 0.
			ErrCode = H3F
			(
				SrvIdx,
				KeyID,
				ProgramID,
				KeyLocation,
				nHDKeyLocation,
				KeyPropBuf,
				0
			);
			setErrType(ErrCode);
			ErrStr = GetErrStr(ErrCode);

			if(ErrCode == 0)	KeyPropStrcToKeyProp(KeyPropBuf);

			if(ErrCode != 0)	return false;
			else				return true;

		}
		catch(UnsatisfiedLinkError e)
		{

			HandleException(e.getMessage());
			return false;

		}

	}

// -----------------------------------------------------------------------------
// Key monitoring
// -----------------------------------------------------------------------------

	// Callback function
	public class ResultProcObj implements evResultProc
	// -------------------------------------------------------------------------
	{

		/**
		 * Default callback for both background checks. It receives the service index, code and
		 * message, and only the message is used.
		 */
		@Override
		public void ResultProc
		(
			int nSrvIdx,
			int nErrCode,
			String strErrStr
		)
		// ---------------------------------------------------------------------
		{

			// Any answer other than Yes, including closing the dialog, ends the whole JVM with
			// System.exit(0).
			if(
				JOptionPane.showConfirmDialog
				(
					null,
					strErrStr+"\r\nDo you want to continue?",
					"Confirmation",
					JOptionPane.YES_NO_OPTION
				) != JOptionPane.YES_OPTION
			)
			{

			System.exit(0);
			
			}

		}

	}

	public boolean SetBackgroundCheck
	(
		int lIntervals,
		int dwBackgroundCheckCmd
	)
	// -------------------------------------------------------------------------
	{

		// Uses this instance's default callback, which asks the user whether to continue.
		return SetBackgroundCheck(lIntervals, dwBackgroundCheckCmd, objCallback);

	}

	public boolean SetBackgroundCheck
	(
		int lIntervals,
		int dwBackgroundCheckCmd,
		evResultProc objResultProc
	)
	// -------------------------------------------------------------------------
	{

		// A placeholder object for H37. Nothing is read back from it here.
		Ekc.DummyObj objDummy = new DummyObj();

		try
		{

			InitResProp();
			// The interval and command are registered first. The Java thread is touched only if
			// this succeeds, so a failed call leaves any running thread as it was.
			ErrCode = H37
			(
				SrvIdx,
				KeyID,
				ProgramID,
				ModuleID,
				KeyLocation,
				lIntervals,
				dwBackgroundCheckCmd,
				objDummy
			);
			setErrType(ErrCode);
			ErrStr = GetErrStr(ErrCode);

			if(ErrCode != 0)
			{

				return false;

			}
			else
			{

				// If exists the other old thread, then kill it.
				if(objBcThread != null)
				{

					// interrupt only signals the old thread and does not wait for it. The old
					// thread may still be finishing when the new one starts.
					objBcThread.interrupt();
					objBcThread = null;

				}

				// New thread
				if(lIntervals > 0)
				{

					// Reached only for a positive interval. With 0 or less, the old thread has
					// been interrupted and nothing replaces it, which stops the check.
					objBc = new BackgroundCheckThread
					(
						SrvIdx,
						KeyID,
						ProgramID,
						ModuleID,
						KeyLocation,
						lIntervals,
						dwBackgroundCheckCmd,
						objResultProc
					);
					// The thread name lets this check be told apart from
					// ClientBackgroundCheckThread in thread dumps.
					objBcThread = new Thread(objBc, "BackgroundCheckThread");
					objBcThread.start();

				}

				return true;

			}

		}
		catch(UnsatisfiedLinkError e)
		{

			HandleException(e.getMessage());
			return false;

		}

	}

	public boolean SetBackgroundCheckAndValidation
	(
		int lIntervals,
		int dwBackgroundCheckCmd,
		String strWebServiceURL,
		long lKeyIDEx1,
		int lUserID,
		int dwValidationCmd
	)
	// -------------------------------------------------------------------------
	{

		try
		{

			// Packs RegIDFormat above the validation bits: with RegIDFormat 0x0001 and a command
			// of 0x0302, the value sent becomes 0x1302.
			dwValidationCmd = dwValidationCmd | (RegIDFormat << 12);

			// An empty URL skips H0A's step and sends no web service address.
			if(!"".equals(strWebServiceURL))	HA0(SrvIdx, strWebServiceURL);

			// lUserID is sent as decimal text, so 42 becomes "42". The results of HA0 and HFB are
			// not checked, so ErrCode reflects only the background-check setup that follows.
			HFB(SrvIdx, lKeyIDEx1, Integer.toString(lUserID), dwValidationCmd);

			return SetBackgroundCheck(lIntervals, dwBackgroundCheckCmd);

		}
		catch(UnsatisfiedLinkError e)
		{

			HandleException(e.getMessage());
			return false;

		}

	}

	public boolean SetBackgroundCheckAndValidation
	(
		int lIntervals,
		int dwBackgroundCheckCmd,
		evResultProc objResultProc,
		String strWebServiceURL,
		long lKeyIDEx1,
		int lUserID,
		int dwValidationCmd
	)
	// -------------------------------------------------------------------------
	{

		try
		{

			// Same steps as the overload above, except that the caller's callback goes to the
			// thread in place of the default one.
			dwValidationCmd = dwValidationCmd | (RegIDFormat << 12);

			if(!"".equals(strWebServiceURL))	HA0(SrvIdx, strWebServiceURL);

			HFB(SrvIdx, lKeyIDEx1, Integer.toString(lUserID), dwValidationCmd);

			return SetBackgroundCheck(lIntervals, dwBackgroundCheckCmd, objResultProc);

		}
		catch(UnsatisfiedLinkError e)
		{

			HandleException(e.getMessage());
			return false;

		}

	}

	public boolean SetClientBackgroundCheck
	(
		int lIntervals,
		int dwBackgroundCheckCmd
	)
	// -------------------------------------------------------------------------
	{

		// objClientCallback is a separate ResultProcObj from objCallback, though it behaves the
		// same way.
		return SetClientBackgroundCheck(lIntervals, dwBackgroundCheckCmd, objClientCallback);

	}

	public boolean SetClientBackgroundCheck
	(
		int lIntervals,
		int dwBackgroundCheckCmd,
		evResultProc objResultProc
	)
	// -------------------------------------------------------------------------
	{

		Ekc.DummyObj objDummy = new DummyObj();

		try
		{

			InitResProp();
			// Same registration call as SetBackgroundCheck. Only the thread and callback fields
			// differ.
			ErrCode = H37
			(
				SrvIdx,
				KeyID,
				ProgramID,
				ModuleID,
				KeyLocation,
				lIntervals,
				dwBackgroundCheckCmd,
				objDummy
			);
			setErrType(ErrCode);
			ErrStr = GetErrStr(ErrCode);

			if(ErrCode != 0)
			{

				return false;

			}
			else
			{

				// If exists the other old thread, then kill it.
				if(objClientBcThread != null)
				{

					// Only the client thread is replaced. A thread started by SetBackgroundCheck
					// keeps running.
					objClientBcThread.interrupt();
					objClientBcThread = null;

				}

				// New thread
				if(lIntervals > 0)
				{

					objClientBc = new BackgroundCheckThread
					(
						SrvIdx,
						KeyID,
						ProgramID,	
						ModuleID,
						KeyLocation,
						lIntervals,
						dwBackgroundCheckCmd,
						objResultProc
					);
					objClientBcThread = new Thread(objClientBc, "ClientBackgroundCheckThread");
					objClientBcThread.start();

				}

				return true;

			}

		}
		catch(UnsatisfiedLinkError e)
		{

			HandleException(e.getMessage());
			return false;

		}

	}

	public boolean SetClientBackgroundCheckAndValidation
	(
		int lIntervals,
		int dwBackgroundCheckCmd,
		String strWebServiceURL,
		long lKeyIDEx1,
		int lUserID,
		int dwValidationCmd
	)
	// -------------------------------------------------------------------------
	{

		try
		{

			// Same packing as in SetBackgroundCheckAndValidation: the format moves to bit 12 and
			// up, clear of the period code in bits 8 to 11.
			dwValidationCmd = dwValidationCmd | (RegIDFormat << 12);

			if(!"".equals(strWebServiceURL))	HA0(SrvIdx, strWebServiceURL);

			HFB(SrvIdx, lKeyIDEx1, Integer.toString(lUserID), dwValidationCmd);

			return SetClientBackgroundCheck(lIntervals, dwBackgroundCheckCmd);

		}
		catch(UnsatisfiedLinkError e)
		{

			HandleException(e.getMessage());
			return false;

		}

	}

	public boolean SetClientBackgroundCheckAndValidation
	(
		int lIntervals,
		int dwBackgroundCheckCmd,
		evResultProc objResultProc,
		String strWebServiceURL,
		long lKeyIDEx1,
		int lUserID,
		int dwValidationCmd
	)
	// -------------------------------------------------------------------------
	{

		try
		{

			// Same as the overload above, passing the caller's callback on to
			// SetClientBackgroundCheck.
			dwValidationCmd = dwValidationCmd | (RegIDFormat << 12);

			if(!"".equals(strWebServiceURL))	HA0(SrvIdx, strWebServiceURL);

			HFB(SrvIdx, lKeyIDEx1, Integer.toString(lUserID), dwValidationCmd);

			return SetClientBackgroundCheck(lIntervals, dwBackgroundCheckCmd, objResultProc);

		}
		catch(UnsatisfiedLinkError e)
		{

			HandleException(e.getMessage());
			return false;

		}

	}

	public boolean GetBackgroundResult()
	// -------------------------------------------------------------------------
	{

		StringRef strErrStrBuf = new StringRef();
		IntRef nErrCodeBuf = new IntRef();

		try
		{

			InitResProp();
			// The code and message the call writes into nErrCodeBuf and strErrStrBuf are dropped.
			// The result comes only from the call's own return code.
			ErrCode = H2C
			(
				SrvIdx,
				KeyID,
				ProgramID,
				ModuleID,
				KeyLocation,
				0,
				nErrCodeBuf,
				strErrStrBuf
			);
			setErrType(ErrCode);
			ErrStr = GetErrStr(ErrCode);

			if(ErrCode != 0)	return false;
			else				return true;

		}
		catch(UnsatisfiedLinkError e)
		{

			HandleException(e.getMessage());
			return false;

		}

	}

	public boolean SetServerBackgroundCheck
	(
		int lIntervals,
		int nReserved
	)
	// -------------------------------------------------------------------------
	{

		try
		{

			InitResProp();
			// Starts no Java thread here, unlike SetBackgroundCheck. nReserved is passed through
			// unchanged.
			ErrCode = H55
			(
				SrvIdx,
				KeyID,
				ProgramID,
				KeyLocation,
				lIntervals,
				nReserved
			);
			setErrType(ErrCode);
			ErrStr = GetErrStr(ErrCode);

			if(ErrCode != 0)
			{

				return false;

			}
			else
			{

				return true;

			}

		}
		catch(UnsatisfiedLinkError e)
		{

			HandleException(e.getMessage());
			return false;

		}

	}

// -----------------------------------------------------------------------------
// Destruction function
// -----------------------------------------------------------------------------

	public boolean DestroyLicense()
	// -------------------------------------------------------------------------
	{

		StringRef strDesCodeBuf = new StringRef();

		try
		{

			InitResProp();
			// Cleared first and filled only on success, so a failure leaves "" in DestroyCode.
			DestroyCode = "";
			ErrCode = H5F
			(
				SrvIdx,
				KeyID,
				ProgramID,
				KeyLocation,
				strDesCodeBuf
			);
			setErrType(ErrCode);
			ErrStr = GetErrStr(ErrCode);

			if(ErrCode != 0)
			{

				return false;

			}
			else
			{

				DestroyCode = strDesCodeBuf.Value;
				return true;

			}

		}
		catch(UnsatisfiedLinkError e)
		{

			HandleException(e.getMessage());
			return false;

		}

	}

// -----------------------------------------------------------------------------
// Network function
// -----------------------------------------------------------------------------

	// Connect to a Network Key server
	public boolean NetKeyConnect()
	// -------------------------------------------------------------------------
	{

		return NetKeyConnect(NETKEY_TIMEOUT);

	}

	public boolean NetKeyConnect
	(
		int nTimeOut
	)
	// -------------------------------------------------------------------------
	{

		try
		{

			InitResProp();
			// Sends the four server slots in order, each followed by "", then the timeout and a
			// fixed 0.
			ErrCode = H4D
			(
				SrvIdx,
				ServerAddress,
				ServerPort,
				ServerHost,
				"",
				ServerAddress2,
				ServerPort2,
				ServerHost2,
				"",
				ServerAddress3,
				ServerPort3,
				ServerHost3,
				"",
				ServerAddress4,
				ServerPort4,
				ServerHost4,
				"",
				nTimeOut,
				0
			);
			setErrType(ErrCode);
			ErrStr = GetErrStr(ErrCode);

			if(ErrCode != 0)	return false;
			else				return true;

		}
		catch(UnsatisfiedLinkError e)
		{

			HandleException(e.getMessage());
			return false;

		}

	}

	public boolean NetKeyConnect(String strConfigFile)
	// -------------------------------------------------------------------------
	{

		try
		{

			InitResProp();
			// The server settings come from the named file in place of the public server fields.
			ErrCode = H4C(SrvIdx, strConfigFile);
			setErrType(ErrCode);
			ErrStr = GetErrStr(ErrCode);

			if(ErrCode != 0)	return false;
			else				return true;

		}
		catch(UnsatisfiedLinkError e)
		{

			HandleException(e.getMessage());
			return false;

		}

	}

	// Disconnect from the Network Key server
	public void NetKeyDisconnect()
	// -------------------------------------------------------------------------
	{

		// Has no try/catch and does not reset or set the result fields. LoggedIn is left as it
		// was.
		H47(SrvIdx);

	}

	public boolean NetKeyCheckConnection()
	// -------------------------------------------------------------------------
	{

		try
		{

			InitResProp();
			// Changes only the result fields. The connection state is not recorded in any field.
			ErrCode = HCB(SrvIdx);
			setErrType(ErrCode);
			ErrStr = GetErrStr(ErrCode);

			if(ErrCode != 0)	return false;
			else				return true;

		}
		catch(UnsatisfiedLinkError e)
		{

			HandleException(e.getMessage());
			return false;

		}

	}

	// Login to the Network Key server
	public boolean NetKeyLogin
	(
		String strAppName,
		String strModuleName,
		int dwCmd
	)
	// -------------------------------------------------------------------------
	{

		try
		{

			InitResProp();
			ErrCode = H48
			(
				SrvIdx,
				KeyID,
				ProgramID,
				ModuleID,
				KeyLocation,
				strAppName,
				strModuleName,
				dwCmd
			);
			setErrType(ErrCode);
			ErrStr = GetErrStr(ErrCode);

			if(ErrCode != 0)	return false;
			else				LoggedIn = true;
			return true;

		}
		catch(UnsatisfiedLinkError e)
		{

			HandleException(e.getMessage());
			return false;

		}

	}

	// Logout from the Network Key server
	public boolean NetKeyLogout()
	// -------------------------------------------------------------------------
	{

		try
		{

			InitResProp();
			ErrCode = H49
			(
				SrvIdx,
				KeyID,
				ProgramID,
				ModuleID,
				KeyLocation
			);
			setErrType(ErrCode);
			ErrStr = GetErrStr(ErrCode);

			if(ErrCode != 0)	return false;
			else				LoggedIn = false;
			return true;

		}
		catch(UnsatisfiedLinkError e)
		{

			HandleException(e.getMessage());
			return false;

		}

	}

	public boolean NetKeyCheckLogin()
	// -------------------------------------------------------------------------
	{

		try
		{

			InitResProp();
			// Asks through HCC and neither reads nor updates the LoggedIn field.
			ErrCode = HCC
			(
				SrvIdx,
				KeyID,
				ProgramID,
				ModuleID,
				KeyLocation
			);
			setErrType(ErrCode);
			ErrStr = GetErrStr(ErrCode);

			if(ErrCode != 0)	return false;
			else				return true;

		}
		catch(UnsatisfiedLinkError e)
		{

			HandleException(e.getMessage());
			return false;

		}

	}

	// Set server-side checkout
	public boolean NetKeyCheckOut
	(
		int nIntervals
	)
	// -------------------------------------------------------------------------
	{

		StringRef strErrStrBuf = new StringRef();

		try
		{

			InitResProp();
			// Sends two empty strings, the interval and a fixed 0, with MAX_ERRSTR bounding the
			// returned message.
			ErrCode = H53
			(
				SrvIdx,
				KeyID,
				ProgramID,
				ModuleID,
				KeyLocation,
				"",
				"",
				nIntervals,
				0,
				strErrStrBuf,
				MAX_ERRSTR
			);
			setErrType(ErrCode);
			// The message comes from the call's own buffer, limited to MAX_ERRSTR, not from
			// GetErrStr.
			ErrStr = strErrStrBuf.Value;

			if(ErrCode != 0)	return false;
			else				return true;

		}
		catch(UnsatisfiedLinkError e)
		{

			HandleException(e.getMessage());
			return false;

		}

	}

	// Return a key that was checked out from a Network Key server.
	public boolean NetKeyReturn()
	// -------------------------------------------------------------------------
	{

		StringRef strErrStrBuf = new StringRef();

		try
		{

			InitResProp();
			ErrCode = H54
			(
				SrvIdx,
				KeyID,
				ProgramID,
				ModuleID,
				KeyLocation,
				strErrStrBuf,
				MAX_ERRSTR
			);
			setErrType(ErrCode);
			// As in NetKeyCheckOut, the message comes from the buffer.
			ErrStr = strErrStrBuf.Value;

			if(ErrCode != 0)	return false;
			else				return true;

		}
		catch(UnsatisfiedLinkError e)
		{

			HandleException(e.getMessage());
			return false;

		}

	}

// -----------------------------------------------------------------------------
// Connectionless function
// -----------------------------------------------------------------------------

	public boolean GetConnectLessStatus
	(
		int dwConnectLessType,
		IntRef nIntervals,
		IntRef nIdle
	)
	// -------------------------------------------------------------------------
	{

		IntRef intv = new IntRef(0);
		IntRef idl = new IntRef(0);
		// Also filled by the call, but its value is dropped and not passed back to the caller.
		IntRef fg = new IntRef(0);

		try
		{

			InitResProp();
			ErrCode = H64
			(
				SrvIdx,
				KeyID,
				ProgramID,
				KeyLocation,
				dwConnectLessType,
				intv,
				idl,
				fg
			);
			setErrType(ErrCode);
			ErrStr = GetErrStr(ErrCode);

			// On failure the caller's IntRef objects keep their earlier values, because they are
			// written only after this check.
			if(ErrCode != 0)	return false;
			nIntervals.Value = intv.Value;
			nIdle.Value = idl.Value;
			return true;

		}
		catch(UnsatisfiedLinkError e)
		{

			HandleException(e.getMessage());
			return false;

		}

	}

// -----------------------------------------------------------------------------
// KeyValue
// -----------------------------------------------------------------------------

	public boolean SetKeyValue()
	// -------------------------------------------------------------------------
	{

		try
		{

			InitResProp();
			// Sends the KeyValueCode field, which the caller must set before this call.
			ErrCode = H78
			(
				SrvIdx,
				KeyID,
				ProgramID,
				ModuleID,
				KeyLocation,
				KeyValueCode
			);
			setErrType(ErrCode);
			ErrStr = GetErrStr(ErrCode);

			if(ErrCode != 0)	return false;
			else				return true;

		}
		catch(UnsatisfiedLinkError e)
		{

			HandleException(e.getMessage());
			return false;

		}

	}

	public int GetKeyValue
	(
		int wKey
	)
	// -------------------------------------------------------------------------
	{

		try
		{

			InitResProp();
			// Returns the call's value as is, without setting ErrCode, which stays 0 from
			// InitResProp.
			return H79
			(
				SrvIdx,
				KeyID,
				ProgramID,
				ModuleID,
				KeyLocation,
				wKey
			);

		}
		catch(UnsatisfiedLinkError e)
		{

			HandleException(e.getMessage());
			// A link failure also returns 0. Only ErrCode, now EXCEPTION_ERR, tells this apart
			// from a real 0 value.
			return 0;

		}

	}

// -----------------------------------------------------------------------------
// Internal key function
// -----------------------------------------------------------------------------

	public boolean SetInternalKey
	(
		int dwInternalKeyCmd
	)
	// -------------------------------------------------------------------------
	{
	
		try
		{
	
			InitResProp();
			ErrCode = H62
			(
				SrvIdx,
				KeyID,
				ProgramID,
				KeyLocation,
				dwInternalKeyCmd
			);
			setErrType(ErrCode);
			ErrStr = GetErrStr(ErrCode);
	
			if(ErrCode != 0)	return false;
			else				return true;
	
		}
		catch(UnsatisfiedLinkError e)
		{
	
			HandleException(e.getMessage());
			return false;
	
		}
	
	}

// -----------------------------------------------------------------------------
// Utility
// -----------------------------------------------------------------------------

	public boolean IsModuleEnabled
	(
		int nModuleID
	)
	// -------------------------------------------------------------------------
	{

		// Module n tests bit n-1 of Modules: module 3 uses the mask 1<<2 = 4. Java keeps only the
		// low five bits of an int shift, so module 33 tests the same bit as module 1.
		if((Modules & (1<<((nModuleID)-1))) != 0)	return true;
		else										return false;

	}

	public boolean IsItemEnabled
	(
		int nItemsNum,
		int nItemID
	)
	// -------------------------------------------------------------------------
	{

		long i = 1;

		// Any value below 1 falls back to the first mask, Items1.
		if(nItemsNum < 1)
		{

			nItemsNum = 1;

		}
		else if(nItemsNum > 4)
		{

			// Values above 4 have no mask, so the answer is false.
			return false;

		}

		// Item n tests bit n-1 of a long: with nItemsNum 2 and nItemID 5, i becomes 16 and is
		// tested against Items2. A long shift keeps six bits, so items run from 1 to 64.
		i <<= (nItemID-1);

		if(nItemsNum == 1)
		{

			if((Items1 & i) != 0)	return true;

		}
		else if(nItemsNum == 2)
		{

			if((Items2 & i) != 0)	return true;

		}
		else if(nItemsNum == 3)
		{

			if((Items3 & i) != 0)	return true;

		}
		else if(nItemsNum == 4)
		{

			if((Items4 & i) != 0)	return true;

		}

		// Reached when the selected bit is clear.
		return false;

	}

	public boolean IsConnected()
	// -------------------------------------------------------------------------
	{

		// Makes a server call, so it also overwrites ErrCode, ErrType and ErrStr.
		return NetKeyCheckConnection();

	}

	public boolean IsLoggedIn()
	// -------------------------------------------------------------------------
	{

		// Asks the server rather than reading LoggedIn, and overwrites the result fields.
		return NetKeyCheckLogin();

	}

// -----------------------------------------------------------------------------
// Setting for some function
// -----------------------------------------------------------------------------

	public void SetAppPath(String strAppPath)
	// -------------------------------------------------------------------------
	{

		// Assigned before the call, so AppPath holds the path even if H9A fails to link.
		AppPath = strAppPath;
		try
		{

			H9A(strAppPath);

		}
		catch(UnsatisfiedLinkError e) {}

	}

	public void SetInternalFlag(int dwInternalFlag)
	// -------------------------------------------------------------------------
	{

		try
		{

			// A link failure is ignored and leaves the result fields untouched, as in SetAppPath
			// and SetAgentStartup.
			H9B(dwInternalFlag);

		}
		catch(UnsatisfiedLinkError e) {}

	}

	public void SetAgentStartup(String strAgentStartup)
	// -------------------------------------------------------------------------
	{

		try
		{

			H9C(strAgentStartup);

		}
		catch(UnsatisfiedLinkError e) {}

	}

// -----------------------------------------------------------------------------
// Instant protection
// -----------------------------------------------------------------------------

	public boolean InstantProtection()
	// -------------------------------------------------------------------------
	{

		Ekc.DummyObj objDummy = new DummyObj();

		try
		{

			InitResProp();
			// Returns H81's boolean directly, without setting ErrCode. After a normal return,
			// ErrCode and ErrStr stay 0 and "". The inputs are the AppPath and SystemImageFile
			// fields.
			return H81
			(
				objDummy,
				AppPath,
				KeyID,
				ProgramID,
				ModuleID,
				SystemImageFile
			);

		}
		catch(UnsatisfiedLinkError e)
		{

			// Handle exception
			HandleException(e.getMessage());
			return false;

		}

	}

// -----------------------------------------------------------------------------
// Other
// -----------------------------------------------------------------------------

	private void HandleException(String strMessage)
	// -------------------------------------------------------------------------
	{

		// EXCEPTION_ERR is not among the codes setErrType groups specially, so ErrType becomes
		// errError.
		ErrCode = EXCEPTION_ERR;
		setErrType(ErrCode);

		// An empty message gets the fixed text "Exception error", so ErrStr always holds some
		// text.
		if(!"".equals(strMessage))	ErrStr = strMessage;
		else						ErrStr = "Exception error";

	}

	/**
	 * Copies each key field that InitKeyProp clears, so a successful query replaces all of them at
	 * once.
	 */
	private void KeyPropStrcToKeyProp(KeyProperties KeyProp)
	// -------------------------------------------------------------------------
	{

		KeyType = KeyProp.KeyType;
		LicenseMode = KeyProp.LicenseMode;
		UserID = KeyProp.UserID;
		MaxInstall = KeyProp.MaxInstall;
		InstallCount = KeyProp.InstallCount;
		MaxUser = KeyProp.MaxUser;
		MaxExec = KeyProp.MaxExec;
		ExecCount = KeyProp.ExecCount;
		MaxDay = KeyProp.MaxDay;
		DayCount = KeyProp.DayCount;
		ExpYear = KeyProp.ExpYear;
		ExpMonth = KeyProp.ExpMonth;
		ExpDay = KeyProp.ExpDay;
		Options = KeyProp.Options;
		Modules = KeyProp.Modules;
		KeyData = KeyProp.KeyData;
		MaxYear = KeyProp.MaxYear;
		YearCount = KeyProp.YearCount;
		LicUpgradeID = KeyProp.LicUpgradeID;
		InstallLeft = KeyProp.InstallLeft;
		MaxInit = KeyProp.MaxInit;
		InitCount = KeyProp.InitCount;
		InitLeft = KeyProp.InitLeft;
		ExecLeft = KeyProp.ExecLeft;
		MaxDayPeriod = KeyProp.MaxDayPeriod;
		DayCountPeriod = KeyProp.DayCountPeriod;
		DayLeftPeriod = KeyProp.DayLeftPeriod;
		YearLeft = KeyProp.YearLeft;
		DayLeft = KeyProp.DayLeft;
		Items1 = KeyProp.Items1;
		Items2 = KeyProp.Items2;
		Items3 = KeyProp.Items3;
		Items4 = KeyProp.Items4;

	}

	private void InitProp()
	// -------------------------------------------------------------------------
	{

		// Clears only the input fields. The key fields and the result fields have their own reset
		// methods.
		SrvIdx=0;
		KeyID=0;
		ProgramID=0;
		ModuleID=0;
		KeyLocation=0;
		RegIDFormat=0;

		InitLicenseKey="";
		RegistrationID="";
		DestroyCode="";
		LicKeyTran="";
		KeyValueCode="";

		ServerAddress="";
		ServerPort=0;
		ServerHost="";
		ServerAddress2="";
		ServerPort2=0;
		ServerHost2="";
		ServerAddress3="";
		ServerPort3=0;
		ServerHost3="";
		ServerAddress4="";
		ServerPort4=0;
		ServerHost4="";
		LoggedIn=false;
		AppPath="";
		SystemImageFile="";

	}

	private void InitKeyProp()
	// -------------------------------------------------------------------------
	{

		// Called only from the constructors, so later failed queries never clear these fields.
		KeyType=0;
		LicenseMode=0;
		UserID=0;
		MaxInstall=0;
		InstallCount=0;
		InstallLeft=0;
		MaxInit=0;
		InitCount=0;
		InitLeft=0;
		MaxUser=0;
		MaxExec=0;
		ExecCount=0;
		ExecLeft=0;
		MaxDay=0;
		DayCount=0;
		DayLeft=0;
		MaxYear=0;
		YearCount=0;
		YearLeft=0;
		MaxDayPeriod=0;
		DayCountPeriod=0;
		DayLeftPeriod=0;
		ExpYear=0;
		ExpMonth=0;
		ExpDay=0;
		Options=0;
		Modules=0;
		KeyData="";
		Items1 = 0;
		Items2 = 0;
		Items3 = 0;
		Items4 = 0;
		LicUpgradeID=0;

	}

	private void InitResProp()
	// -------------------------------------------------------------------------
	{

		// Called at the start of nearly every operation, so the result fields never carry over
		// from the previous call.
		ErrCode=0;
		ErrType=0;
		ErrStr="";

	}

	private void setErrType(int errCode)
	// -------------------------------------------------------------------------
	{

		// Worked examples: ERR_DISK 262 gives errSystemChange 3, ERR_KEY_EXISTS 529 gives
		// errKeyExists 5, and ERR_INIT_EXISTS 607, which is not listed, gives errError 1.
		if(errCode==0)
		{

			ErrType=TErrType.errSuccess;

		}
		else if(
			errCode==EXPIRED_DATE
			|| errCode==EXPIRED_EXEC
		)
		{

			ErrType=TErrType.errExpire;

		}
		else if(
			errCode==ERR_LOAD_KEYDEVICE
			|| errCode==ERR_KEYDEVICE
			|| errCode==ERR_MATCH_KEYDEVICE
			|| errCode==ERR_DISK
		)
		{

			ErrType=TErrType.errSystemChange;

		}
		else if(errCode==ERR_LICENSING)
		{

			ErrType=TErrType.errLicenseRequired;

		}
		else if(errCode==ERR_KEY_EXISTS)
		{

			ErrType=TErrType.errKeyExists;

		}
		else if(errCode==ERR_KEY_NOT_FOUND)
		{

			ErrType=TErrType.errKeyNotFound;

		}
		else
		{

			ErrType=TErrType.errError;

		}

	}

}
