/*
 * Loads a platform-specific native library when the class is initialized and exposes its functions
 * as native instance methods, along with small mutable holder classes used for their arguments.
 * The static block picks a library name from os.name and os.arch; if loading fails, it reports the
 * error and ends the JVM. BackgroundCheckThread is a Runnable that counts ticks of about one
 * second toward two intervals. When an interval elapses, it calls H2C on its enclosing Ekc object
 * and passes selected results to an evResultProc callback. The holder and thread classes are
 * inner, non-static classes, so each instance belongs to an Ekc object.
 */
package ssjl;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

/**
 * native java interface of the Ekc libraries
 * please place the system files to the working directory before use
 *
 */
public class Ekc{
	static {
		//加载动态库
		String strOSName = System.getProperty("os.name").toLowerCase();
		// Starts empty, so only the Windows and Mac branches below set a real name.
		String strLibName = "";
		
		// os.name was lowercased above, so "Windows 10" matches here.
		if (strOSName.indexOf("win") >= 0) {
			// os.arch is not lowercased, and the "86" test runs first, so an arch string
			// containing both "86" and "64" gets the first name.
			String strOSArch = System.getProperty("os.arch");
			if (strOSArch.indexOf("86") >= 0) {
				strLibName = "Ekc3220E";
			} else if (strOSArch.indexOf("64") >= 0) {
				strLibName = "Ekc6420E";
			}
		} else if (strOSName.indexOf("mac") >= 0) {
			strLibName = "Ekc20E";
		}
		
		try {
			// On an OS or architecture not matched above the name stays empty, so the load looks for
			// a file named only by the platform's prefix and suffix, such as lib.so on Linux.
			System.loadLibrary(strLibName);
		} catch (UnsatisfiedLinkError e) {
			// Appends the working directory to the linker's message, because the library is looked
			// up from there.
			String strMessage = e.getMessage()+"\r\nPlease place the system files" 
					+ " to " + System.getProperty("user.dir");
			// showMessageDialog needs a display, so a headless JVM gets the message on stderr.
			if (GraphicsEnvironment.isHeadless()) {
				System.err.println(strMessage);
			} else {
				JOptionPane.showMessageDialog(null, strMessage, "Error", JOptionPane.ERROR_MESSAGE);
			}
			// The process ends with a failure status, since loading failed.
			System.exit(1);
		}
	}

	//结果是否是Error，H2C使用
	public static final int GET_BACKGROUND_RESULT_ERR = 0x01;
	//结果是否是Eval，H2C使用
	public static final int GET_BACKGROUND_RESULT_EVAL = 0x02;
	//通知结果已处理，H2C使用
	public static final int GET_BACKGROUND_RESULT_RESPONSE = 0x8000;
	//评估间隔以分钟为单位的标志位，未设置时以小时为单位
	public static final int EVAL_INTERVAL_MIN = 0x04;
	//评估间隔所在的位
	public static final int EVAL_INTERVAL_BITS = 0x1F0;

	//不管有无错误码，都调用回调函数
	public static final int BGC_CALLBACK_ALL_RESULTS = 0x02;

	/**
	 * The evaluation check in run invokes the callback for this result code and no other.
	 */
	public static final int ERR_UNREG_VER = 0x4D;
	/**
	 * Mutable holder passed to native methods where a String result is written back; run reads
	 * Value after H2C returns. As an inner class it must be created through an Ekc object, e.g.
	 * ekc.new StringRef().
	 */
	public class StringRef
	{
		public String Value;
		public StringRef()
		{
			// Defaults to an empty string rather than null, so Value can be read even if nothing
			// is written.
			this.Value = "";
		}
		public StringRef(String strValue)
		{
			this.Value = strValue;
		}
	}

	/**
	 * Int holder with the same use as StringRef; run reads its Value as the error or evaluation
	 * code after H2C.
	 */
	public class IntRef
	{
		public int Value;
		public IntRef()
		{
			this.Value = 0;
		}
		public IntRef(int nValue)
		{
			this.Value = nValue;
		}
	}

	/**
	 * Long holder with the same inner-class creation rule as the other holders.
	 */
	public class LongRef
	{
		public long Value;
		public LongRef()
		{
			this.Value = 0;
		}
		public LongRef(long nValue)
		{
			this.Value = nValue;
		}
	}

	/**
	 * Boolean holder used by H50 and HA9 among the native methods, defaulting to false.
	 */
	public class BooleanRef
	{
		public boolean Value;
		public BooleanRef()
		{
			this.Value = false;
		}
		public BooleanRef(boolean bValue)
		{
			this.Value = bValue;
		}
	}

	/**
	 * Plain field bag passed to several native methods (H3E, H3F, H28, H29, H39, H3C, H3D, H85,
	 * H86); no Java code reads or sets these fields here.
	 */
	public class KeyProperties
	{
		public int KeyType;
		public int LicenseMode;
		public int UserID;
		public int MaxInstall;
		public int InstallCount;
		public int InstallLeft;
		public int MaxInit;
		public int InitCount;
		public int InitLeft;
		public int MaxUser;
		public int MaxExec;
		public int ExecCount;
		public int ExecLeft;
		public int MaxDay;
		public int DayCount;
		public int DayLeft;
		public int MaxYear;
		public int YearCount;
		public int YearLeft;
		public int MaxDayPeriod;
		public int DayCountPeriod;
		public int DayLeftPeriod;
		public int ExpYear;
		public int ExpMonth;
		public int ExpDay;
		public int Options;
		public int Modules;
		public String KeyData;
		public long Items1;
		public long Items2;
		public long Items3;
		public long Items4;
		public int LicUpgradeID;
	}

	/**
	 * Empty class used only as a parameter type for H37, H81, H85 and H86.
	 */
	public class DummyObj
	{
	}

	/**
	 * Callback that run invokes with the server index, the code from H2C and its string buffer.
	 */
	public interface evResultProc{
		//背后检查的结果回调
		void ResultProc(int nSrvIdx, int nEvalErrCode, String strErrString);
	};

	/**
	 * Polling loop for results; it does nothing until a caller runs it on a thread, and it stops
	 * only when interrupted while sleeping.
	 */
	public class BackgroundCheckThread implements Runnable{

		private int SrvIdx;
		private int KeyID;
		private int ProgramID;
		private int ModuleID;
		private int KeyLocation;
		/**
		 * Counted in loop ticks of about one second each; zero or less turns off the error check.
		 */
		private int ErrCheckInterval;
		/**
		 * Holds seconds (ticks), converted from the command bits by the constructor.
		 */
		private int EvalCheckInterval;
		private int ErrCheckTimeCount;
		private int EvalCheckTimeCount;
		private int BackgroundCheckCmd;
		private evResultProc BgCallback;
		public BackgroundCheckThread(int nSrvIdx, int nKeyID, int nProgramID, int nModuleID, int nKeyLocation,
				int nErrCheckInterval, int dwBackgroundCheckCmd, evResultProc objCallback)
		{
			this.SrvIdx = nSrvIdx;
			this.KeyID = nKeyID;
			this.ProgramID = nProgramID;
			this.ModuleID = nModuleID;
			this.KeyLocation = nKeyLocation;
			this.ErrCheckInterval = nErrCheckInterval;
			// Bits 4 to 8 give a count from 0 to 31. For example, a command of 0x30 gives (0x30 &
			// 0x1F0) >> 4 = 3.
			this.EvalCheckInterval = (dwBackgroundCheckCmd & Ekc.EVAL_INTERVAL_BITS) >> 4;
			// First conversion, from minutes to seconds: 3 becomes 180. A count of 0 leaves the
			// evaluation check off.
			this.EvalCheckInterval *= 60;
			//未设置EVAL_INTERVAL_MIN时，间隔按小时计，否则按分钟计
			if ((dwBackgroundCheckCmd & Ekc.EVAL_INTERVAL_MIN) == 0)
			{
				// Second conversion, from hours to seconds: without EVAL_INTERVAL_MIN, 180 becomes
				// 10800 (three hours). A command of 0x34 keeps 180 (three minutes).
				this.EvalCheckInterval *= 60;
			}
			this.ErrCheckTimeCount = 0;
			this.EvalCheckTimeCount = 0;

			// Kept whole so run can test BGC_CALLBACK_ALL_RESULTS on each query.
			this.BackgroundCheckCmd = dwBackgroundCheckCmd;
			this.BgCallback = objCallback;
		}
		/**
		 * Each pass handles the error check, then the evaluation check, then sleeps 1000 ms. Time
		 * spent in H2C and the callbacks lengthens the real period. Only InterruptedException is
		 * caught, so any runtime exception from a callback ends the loop.
		 */
		public void run(){
			try{
				while (true) {
					if (this.ErrCheckInterval > 0)
					{
						// The counter climbs until it equals the interval, and the next tick
						// queries. With an interval of 5, queries happen every 6 ticks.
						if (this.ErrCheckTimeCount < this.ErrCheckInterval)
						{
							this.ErrCheckTimeCount++;
						}
						else
						{
							int Res = 0;
							// Reset before querying, so a failed query still waits a full period
							// before the next try.
							this.ErrCheckTimeCount = 0;
							//查询背后检查的错误结果
							IntRef nErrCodeBuf = new IntRef();
							StringRef strErrStrBuf = new StringRef();
							Res = H2C(this.SrvIdx, this.KeyID, this.ProgramID, this.ModuleID, 
									this.KeyLocation, Ekc.GET_BACKGROUND_RESULT_ERR, nErrCodeBuf, strErrStrBuf);
							// A nonzero return is ignored, and the query is simply retried after
							// the next period.
							if (Res != 0){
								//查询失败
							}
							else{
								//如果要求 不管有无错误码，回调函数都会被调用
								if ((this.BackgroundCheckCmd & Ekc.BGC_CALLBACK_ALL_RESULTS) != 0)
								{
									// In this mode the callback also receives code 0, and no
									// GET_BACKGROUND_RESULT_RESPONSE call follows.
									this.BgCallback.ResultProc(this.SrvIdx, nErrCodeBuf.Value, strErrStrBuf.Value);
								}
								else
								{
									//有错误码，回调函数才会被调用
									if (nErrCodeBuf.Value != 0)
									{

										// The response call right after reuses the same holders;
										// its return value is stored in Res but not examined.
										this.BgCallback.ResultProc(this.SrvIdx, nErrCodeBuf.Value, strErrStrBuf.Value);
										//通知结果已经处理
										Res = H2C(this.SrvIdx, this.KeyID, this.ProgramID, this.ModuleID, 
												this.KeyLocation, Ekc.GET_BACKGROUND_RESULT_RESPONSE,
												nErrCodeBuf, strErrStrBuf);
									}
								}
							}
						}
						
					}
					// Same tick-counting scheme as the error check, using the interval derived in
					// the constructor.
					if (this.EvalCheckInterval > 0)
					{
						if (this.EvalCheckTimeCount < this.EvalCheckInterval)
						{
							this.EvalCheckTimeCount++;
						}
						else
						{
							int Res = 0;
							this.EvalCheckTimeCount = 0;
							//查询背后检查的评估结果
							IntRef nErrCodeBuf =new IntRef();
							StringRef strErrStrBuf = new StringRef();
							Res = H2C(this.SrvIdx, this.KeyID, this.ProgramID, this.ModuleID, 
									this.KeyLocation, Ekc.GET_BACKGROUND_RESULT_EVAL, nErrCodeBuf, strErrStrBuf);
							if (Res == 0)
							{
								// BGC_CALLBACK_ALL_RESULTS is not consulted here, so any other
								// code is dropped without a callback.
								if (nErrCodeBuf.Value == Ekc.ERR_UNREG_VER)
								{
									this.BgCallback.ResultProc(this.SrvIdx, nErrCodeBuf.Value, strErrStrBuf.Value);
									//通知结果已经处理
									Res = H2C(this.SrvIdx, this.KeyID, this.ProgramID, this.ModuleID, 
											this.KeyLocation, Ekc.GET_BACKGROUND_RESULT_RESPONSE,
											nErrCodeBuf, strErrStrBuf);
								}
							}
						}
					}
					//睡1秒！
					Thread.sleep(1000);
				}
			} catch(InterruptedException e){
			}
		}
	}

	//动态库导出的本地函数
	public native int H33(int nSrvIndex, int nKeyID, int nProgramID);
	/**
	 * These native methods are instance methods, so calls need an Ekc object; the static block has
	 * loaded the library by the time any instance exists.
	 */
	public native int H34(int nSrvIndex);
	public native int H99(int nSrvIndex);
	public native int H11(int nSrvIndex, int dwFlag);
	/**
	 * Returns nothing; its only output path is the StringRef argument.
	 */
	public native void H35(int nSrvIndex, int nErrCode, StringRef strErrStrBuf);

	public native int H5A(int nSrvIndex, int nKeyID, int nProgramID, int nModuleID, int SerialPasswordID, String strSerial, StringRef vssbuf);
	public native int H6A(int nSrvIndex, int nKeyID, int nProgramID, int nModuleID, int nKeyLocation, String strInitLicenseKey, StringRef strRegIDBuf, int nRegIDFormat);
	public native int H6B(int nSrvIndex, int nKeyID, int nProgramID, int nModuleID, int nKeyLocation, StringRef strRegIDBuf, int nRegIDFormat);
	public native int H5C(int nSrvIndex, int nKeyID, int nProgramID, int nModuleID, int nKeyLocation, String strLicKey);
	public native int H5B(int nSrvIndex, int nKeyID, int nProgramID, int nModuleID, int nKeyLocation, String strLicKey);
	public native int H6D(int nSrvIndex, int nKeyID, int nProgramID, int nModuleID, int nKeyLocation, String strLicKey, int nLicUpgradeID, int byteCount);

	public native int H61(int nSrvIndex, int nKeyID, int nProgramID, int nKeyLocation, String strRegIDTran, StringRef strLicKeyBuf);
	public native int H60(int nSrvIndex, int nKeyID, int nProgramID, int nModuleID, int nType, String inputArray, StringRef buffOut, int cpiMaxLen);
	public native int H67(int nSrvIndex, int nKeyID, int nProgramID, int nModuleID, int nKeyLocation, String strInitLicenseKey, StringRef strRegIDBuf, int dwCmd, int nRegIDFormat);
	/**
	 * H3E through H29 take a KeyProperties object; three of them also take an int length argument
	 * next to it.
	 */
	public native int H3E(int nSrvIndex, int nKeyID, int nProgramID, int nKeyLocation, int nHDKeyLocation, KeyProperties KeyPropObj, int dwInstFlag);
	public native int H3F(int nSrvIndex, int nKeyID, int nProgramID, int nKeyLocation, int nHDKeyLocation, KeyProperties KeyPropObj, int keyPropLen);
	public native int H28(int nSrvIndex, int nKeyID, int nProgramID, int nModuleID, KeyProperties KeyPropObj, int keyPropLen);
	public native int H29(int nSrvIndex, int nKeyID, int nProgramID, int nModuleID, KeyProperties KeyPropObj, int keyPropLen);
	public native int H36(int nSrvIndex, int nKeyID, int nProgramID, int nModuleID, int nKeyLocation);
	public native int H39(int nSrvIndex, int nKeyID, int nProgramID, int nModuleID, int nKeyLocation, KeyProperties KeyPropObj);
	public native int H3A(int nSrvIndex, int nKeyID, int nProgramID, int nModuleID, int nKeyLocation, int nDataAddr, int nDataCount, StringRef strDataBuf);
	public native int H3B(int nSrvIndex, int nKeyID, int nProgramID, int nModuleID, int nKeyLocation, int nDataAddr, int nDataCount, String strDataIn);
	public native int H3C(int nSrvIndex, int nKeyID, int nProgramID, int nModuleID, int nKeyLocation, int dwCmd, KeyProperties KeyPropObj);
	public native int H3D(int nSrvIndex, int nKeyID, int nProgramID, int nModuleID, int OldPass, String NewPass, int UserID, KeyProperties newKeyPropObj);
	/**
	 * Takes a dwBackgroundCheckCmd argument, as the BackgroundCheckThread constructor does, and a
	 * DummyObj.
	 */
	public native int H37(int nSrvIndex, int nKeyID, int nProgramID, int nModuleID, int nKeyLocation, int lIntervals, int dwBackgroundCheckCmd, DummyObj objDummy);
	/**
	 * run calls this with GET_BACKGROUND_RESULT_ERR, GET_BACKGROUND_RESULT_EVAL or
	 * GET_BACKGROUND_RESULT_RESPONSE as dwResultFlag, and treats a return of 0 as success before
	 * reading the two holders.
	 */
	public native int H2C(int nSrvIndex, int nKeyID, int nProgramID, int nModuleID, int nKeyLocation, int dwResultFlag, IntRef nErrCodeBuf, StringRef strErrStrBuf);

	public native int H5F(int nSrvIndex, int nKeyID, int nProgramID, int nKeyLocation, StringRef strDesCodeBuf);

	public native int H46(int nSrvIndex, String strConfig, int nValue, String AccessCode, String UserName, int courseLangID, int nLanguage);
	public native int H4C(int nSrvIndex, String strConfigFile);

	/**
	 * Takes four groups of address, port, host and parameter, followed by a timeout and one more
	 * int.
	 */
	public native int H4D(int nSrvIndex, String strServerAddress, int nServerPort, String strServerHost, String strParam4, String strServerAddress2, int nServerPort2, String strServerHost2, String strParam8, String strServerAddress3, int nServerPort3, String strServerHost3, String strParam12, String strServerAddress4, int nServerPort4, String strServerHost4, String strParam16, int nTimeOut, int nParam18);
	public native int H47(int nSrvIndex);
	public native int HCB(int nSrvIndex);

	public native int H48(int nSrvIndex, int nKeyID, int nProgramID, int nModuleID, int nKeyLocation, String strAppName, String strModuleName, int dwCmd);
	public native int H49(int nSrvIndex, int nKeyID, int nProgramID, int nModuleID, int nKeyLocation);
	public native int HCC(int nSrvIndex, int nKeyID, int nProgramID, int nModuleID, int nKeyLocation);
	public native int HC8(int nSrvIndex, int nKeyID, int nProgramID, int nModuleID, int bSrcHWPasswordID, String val1, String val2, int bDesEncode, String strParam1, String strParam2, String strParam3, String strParam4, String strParam5, String strParam6, int checkSignAt);
	public native int HC9(int nSrvIndex, int nKeyID, int nProgramID, int nModuleID, int nParam, int Y, String V1, String Q1, String V2, String Q2);
	public native int HCA(int nSrvIndex, int nKeyID, int nProgramID, int nModuleID, int nParam, int Y, String V1, String Q1, String V2, String Q2);
	public native int H55(int nSrvIndex, int nKeyID, int nProgramID, int nKeyLocation, int lIntervals, int nReserved);

	/**
	 * H53 and H54 take a StringRef together with an int limit for it.
	 */
	public native int H53(int nSrvIndex, int nKeyID, int nProgramID, int nModuleID, int nKeyLocation, String strParams, String SplitParam, int nIntervals, int oneKey, StringRef strErrStrBuf, int nMaxErrStr);
	public native int H54(int nSrvIndex, int nKeyID, int nProgramID, int nModuleID, int nKeyLocation, StringRef strErrStrBuf, int nMaxErrStr);
	/**
	 * Takes three IntRef holders, whose Value fields the caller reads after the call.
	 */
	public native int H64(int nSrvIndex, int nKeyID, int nProgramID, int nKeyLocation, int dwConnectLessType, IntRef nIntervals, IntRef nIdle, IntRef AvailYears);


	/**
	 * The only native method here that returns boolean.
	 */
	public native boolean H81(DummyObj objDummy, String strAppPath, int nKeyID, int nProgramID, int nModuleID, String strSystemImageFile);
	public native int H85(DummyObj ResultStrIdx, String AutoErrorProcess, int dwKeyHandle, int nLockLocation2, int nModuleCode2, String GUIDStr2, int lpTUL2, KeyProperties BtnState2);
	public native int H86(DummyObj ResultStrIdx2, String AutoErrorProcess2, int dwKeyHandle2, int nLockLocation3, int nModuleCode3, String GUIDStr3, int lpTUL3, String BtnState3, KeyProperties lpSrvName);

	public native int H42(int nSrvIndex, int nKeyID, int nProgramID, int nModuleID, String SrvAddr, int NumOfRetries);
	public native int H01(int nSrvIndex, int nKeyID, int nProgramID, int nModuleID, int Enable);
	public native int H62(int nSrvIndex, int nKeyID, int nProgramID, int nKeyLocation, int dwInternalKeyCmd);
	public native void H9A(String strAppPath);
	public native void H9B(long dwInternalFlag);
	public native void H9C(String strAgentStartup);
	public native int H78(int nSrvIndex, int nKeyID, int nProgramID, int nModuleID, int nKeyLocation, String strKeyValueCode);
	public native int H79(int nSrvIndex, int nKeyID, int nProgramID, int nModuleID, int nKeyLocation, int wKey);
	public native int HFB(int nSrvIndex, long lKeyIDEx1, String strUserID, int dwValidationCmd);
	public native int HA0(int nSrvIndex, String strServiceUrl);
	public native int H9F(int nSrvIndex, int nKeyID, int nProgramID, int nModuleID, int b16IsGUID);
	/**
	 * Takes IntRef, BooleanRef and StringRef holders together, so each must be created through the
	 * same kind of Ekc inner-class construction.
	 */
	public native int HA1(int nSrvIndex, String UserName, IntRef nValue1, BooleanRef bFlag1, BooleanRef bFlag2, IntRef nValue2, IntRef nValue3, StringRef strValue1, StringRef strValue2, int bSupportSpecificVals);
	
	/**
	 * Takes seven holders of three kinds plus an int limit for the StringRef error buffer.
	 */
	public native int HA9(int nSrvIndex, String strActivationKey, IntRef nActivationMode, BooleanRef bActivated, BooleanRef bDestroyed, IntRef nMaxActivation, IntRef nActivationCount, StringRef strRegIDTran, IntRef nLicUpgradeID, StringRef strErrStrBuf, int nMaxErrStr);
	
	/**
	 * HA2 through HA6 share the pattern of a StringRef error buffer followed by an int limit.
	 */
	public native int HA2(int nSrvIndex, String strActivationKey, int lUserID, StringRef strErrStrBuf, int nMaxErrStr);
	public native int HA3(int nSrvIndex, String strActivationKey, String strRegName, String strRegOrg, StringRef strErrStrBuf, int nMaxErrStr);
	public native int HA4(int nSrvIndex, String strActivationKey, String strRegistrationID, StringRef strLicKeyBuf, StringRef strErrStrBuf, int nMaxErrStr);

	public native int HA7(int nSrvIndex, String strActivationKey, String strLicKeyTran, String strRegistrationID, StringRef strLicKeyBuf, StringRef strErrStrBuf, int nMaxErrStr);
	public native int HA5(int nSrvIndex, String strActivationKey, String strLicKeyTran, StringRef strErrStrBuf, int nMaxErrStr);
	public native int HA6(int nSrvIndex, String strActivationKey, String strDestroyCode, StringRef strErrStrBuf, int nMaxErrStr);

	/**
	 * HAA and HB3 have the same signature of an index and one String.
	 */
	public native int HAA(int nSrvIndex, String vbuf);
	public native int HB3(int nSrvIndex, String vbuf);

	public native int HAB(int nSrvIndex, String lpUpdateName, StringRef hardware, int ProdKeyCode);

	/**
	 * Pairs a StringRef with an int length argument, as H3F does with KeyProperties.
	 */
	public native int HAD(int nSrvIndex, int dwDesKey, StringRef hardware, int keyByteArrayLen);


	/**
	 * HAE and HAF have the same signature; HB0 adds a String to it.
	 */
	public native int HAE(int nSrvIndex, int dwDesKey);
	public native int HAF(int nSrvIndex, int dwDesKey);
	public native int HB0(int nSrvIndex, int dwDesKey, String lpUpdateDir);

	/**
	 * Same parameter list as HAB: an index, a String, a StringRef and an int.
	 */
	public native int HAC(int nSrvIndex, String lpUpdateName, StringRef hardware, int ProdKeyCode);
}
