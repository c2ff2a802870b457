/*
 * Wraps a set of license service requests; each one passes ServiceUrl with the shared Kc.SrvIdx
 * through HA0, then calls one HA request method and turns its integer result into a boolean.
 * Results come back through StringRef, IntRef and BooleanRef holders and are copied into the
 * public fields only when the code is 0; otherwise the holder's error text goes to ErrStr. ErrCode
 * and ErrStr are reset at the start of every request, so they describe only the latest call. Kc
 * must be assigned before any request, because each one reads Kc.SrvIdx.
 */
package ssjl.kc;

import ssjl.Ekc;

public class ActivationService extends Ekc {

    // constants
    final static public int MODE_NOT_APPLICABLE = 0;
    final static public int MODE_LICENSE_ACTIVATION = 1;
    final static public int MODE_LICENSE_TRANSFER = 2;
    final static public int MODE_LICENSE_CUSTOMIZATION = 3;
    final static public int MODE_LICENSE_REPLACEMENT_OR_DEACTIVATION = 4;
    final static public int MODE_LICENSE_DEACTIVATION = 5;
    final static public int MODE_LICENSE_DESTROYED = 6;
    final static public int MODE_LICENSE_REACTIVATION = 7;
    /**
     * ErrCode stored by HandleException when a request raises UnsatisfiedLinkError.
     */
    final static public int ERR_EXCEPTION         = 90;

    // other object
    public KeyCheck Kc;

    // setup from parameters
    public String   ServiceUrl;

    // activation status
    public String LicenseKey;
    /**
     * The status fields below are filled only by a successful GetStatus; after a failed GetStatus
     * they keep the InitStatusProp defaults.
     */
    public int ActivationMode;
    public boolean Activated;
    public boolean Destroyed;
    public int MaxActivation;
    public int ActivationCount;
    public String RegIDTran;
    public int LicUpgradeID;
    public String RegIDPer;


    // error reporting
    public int ErrCode;
    public String ErrStr;

    // constructor
    public ActivationService() {
        // Status and error fields start at their reset values, so a caller reading them before any
        // request sees 0, false and empty strings.
        InitProp ();
        InitStatusProp ();
        InitResProp ();
    }

    public ActivationService(String strServiceUrl) {
        InitProp ();
        InitStatusProp ();
        InitResProp ();

        // Set after InitProp, which would otherwise overwrite it with an empty string.
        ServiceUrl = strServiceUrl;
    }

    // -----------------------------------------------------------------------
    // Public Methods
    // -----------------------------------------------------------------------
    public boolean ActivateLicense(String strActivationKey, String strRegistrationID) {
        StringRef strErrStrBuf = new StringRef();
        StringRef strLicKeyBuf = new StringRef();

        InitResProp ();
        // Cleared before the request so that a failed activation never leaves an earlier key in
        // LicenseKey.
        LicenseKey = "";
        try {
            // Kc must be non-null here, or the dereference throws NullPointerException, which this
            // method does not catch.
            HA0 (Kc.SrvIdx, ServiceUrl);
            // On code 0 the license key text is taken from strLicKeyBuf; any other code leaves
            // LicenseKey empty and copies the error text instead.
            ErrCode = HA4 (Kc.SrvIdx, strActivationKey, strRegistrationID, strLicKeyBuf, strErrStrBuf, KeyCheck.MAX_ERRSTR);
            if (ErrCode==0) {
                LicenseKey = strLicKeyBuf.Value;
                return true;
            } else {
                ErrStr = strErrStrBuf.Value;
            }
        } catch (UnsatisfiedLinkError e) {
            HandleException(e.getMessage());
        }
        return false;
    }

    public boolean CheckUserID (String strActivationKey, int lUserID) {
        StringRef strErrStrBuf = new StringRef();
        InitResProp ();
        try {
            HA0 (Kc.SrvIdx, ServiceUrl);
            // A false result here is what AutoActivation reports as a user ID mismatch for the
            // activation key.
            ErrCode = HA2 (Kc.SrvIdx, strActivationKey, lUserID, strErrStrBuf, KeyCheck.MAX_ERRSTR);
            if (ErrCode==0) {
                return true;
            } else {
                ErrStr = strErrStrBuf.Value;
            }
        } catch (UnsatisfiedLinkError e) {
            HandleException(e.getMessage());
        }
        return false;
    }

    public boolean ConfirmDestroyCode (String strActivationKey, String strDestroyCode) {
        StringRef strErrStrBuf = new StringRef();
        InitResProp ();
        try {
            HA0 (Kc.SrvIdx, ServiceUrl);
            ErrCode = HA6 (Kc.SrvIdx, strActivationKey, strDestroyCode, strErrStrBuf, KeyCheck.MAX_ERRSTR);
            if (ErrCode==0) {
                return true;
            } else {
                ErrStr = strErrStrBuf.Value;
            }
        } catch (UnsatisfiedLinkError e) {
            HandleException(e.getMessage());
        }
        return false;
    }

    public boolean DeactivateLicense(String strActivationKey, String strLicKeyTran) {
        StringRef strErrStrBuf = new StringRef();
        InitResProp ();
        try {
            HA0 (Kc.SrvIdx, ServiceUrl);
            ErrCode = HA5 (Kc.SrvIdx, strActivationKey, strLicKeyTran, strErrStrBuf, KeyCheck.MAX_ERRSTR);
            if (ErrCode==0) {
                return true;
            } else {
                ErrStr = strErrStrBuf.Value;
            }
        } catch (UnsatisfiedLinkError e) {
            HandleException(e.getMessage());
        }
        return false;
    }

    public boolean GetStatus(String strActivationKey) {
        StringRef tmpErrorStr = new StringRef();
        IntRef nActivationMode = new IntRef(0);
        BooleanRef bActivated = new BooleanRef(false);
        BooleanRef bDestroyed = new BooleanRef(false);
        IntRef nMaxActivation = new IntRef(0);
        IntRef nActivationCount = new IntRef(0);
        StringRef strRegIDTran = new StringRef();
        IntRef nLicUpgradeID = new IntRef(0);

        // Both resets run before the request, so after a failure the status fields read as
        // MODE_NOT_APPLICABLE, false, zero and empty rather than the last successful result;
        // InitStatusProp also clears LicenseKey.
        InitResProp ();
        InitStatusProp ();
        try {
            HA0 (Kc.SrvIdx, ServiceUrl);
            ErrCode = HA9 (Kc.SrvIdx, strActivationKey, nActivationMode, 
                    bActivated, bDestroyed, nMaxActivation, nActivationCount, 
                    strRegIDTran, nLicUpgradeID, tmpErrorStr, KeyCheck.MAX_ERRSTR);
        
            // Holder values reach the public fields only on code 0; on any other code only ErrStr
            // is written.
            if (ErrCode==0) {
                ActivationMode = nActivationMode.Value;
                Activated = bActivated.Value;
                Destroyed = bDestroyed.Value;
                MaxActivation = nMaxActivation.Value;
                ActivationCount = nActivationCount.Value;
                RegIDTran = strRegIDTran.Value;
                LicUpgradeID = nLicUpgradeID.Value;
                return true;
            } else {
                ErrStr = tmpErrorStr.Value;
            }
        } catch (UnsatisfiedLinkError e) {
            HandleException(e.getMessage());
        }
        return false;
    }

    public boolean ReactivateLicense(String strActivationKey, String strLicKeyTran, String strRegistrationID) {
        StringRef strErrStrBuf = new StringRef();
        StringRef strLicenseKey = new StringRef();
        InitResProp ();
        // Cleared first for the same reason as in ActivateLicense, so a failed reactivation leaves
        // LicenseKey empty.
        LicenseKey = "";
        try {
            HA0 (Kc.SrvIdx, ServiceUrl);
            ErrCode = HA7 (Kc.SrvIdx, strActivationKey, strLicKeyTran, strRegistrationID, strLicenseKey, strErrStrBuf, KeyCheck.MAX_ERRSTR);
            if (ErrCode==0) {
                LicenseKey = strLicenseKey.Value;
                return true;
            } else {
                ErrStr = strErrStrBuf.Value;
            }
        } catch (UnsatisfiedLinkError e) {
            HandleException(e.getMessage());
        }
        return false;
    }

    public boolean SaveRegName(String strActivationKey, String strRegName, String strRegOrg) {
        StringRef strErrStrBuf = new StringRef();
        InitResProp ();
        try {
            HA0 (Kc.SrvIdx, ServiceUrl);
            ErrCode = HA3 (Kc.SrvIdx, strActivationKey, strRegName, strRegOrg, strErrStrBuf, KeyCheck.MAX_ERRSTR);
            if (ErrCode==0) {
                return true;
            } else {
                ErrStr = strErrStrBuf.Value;
            }
        } catch (UnsatisfiedLinkError e) {
            HandleException(e.getMessage());
        }
        return false;
    }

    // -----------------------------------------------------------------------
    // Protected Methods
    // -----------------------------------------------------------------------
    protected void HandleException (String strMessage) {
        // Replaces whatever code the request had set; an empty message gets the fixed text
        // instead, so a message of "" yields ErrStr "Exception error".
        ErrCode = ERR_EXCEPTION;
        if (!"".equals(strMessage)) {
            ErrStr = strMessage;
        } else {
            ErrStr = "Exception error";
        }
    }
    protected void InitProp (){
        ServiceUrl = "";
    }
    protected void InitStatusProp (){
        ActivationMode = MODE_NOT_APPLICABLE;
        Activated = false;
        Destroyed = false;
        MaxActivation = 0;
        ActivationCount = 0;
        LicenseKey = "";
        RegIDTran = "";
        RegIDPer = "";
        LicUpgradeID = 0;
    }
    /**
     * Called at the start of every request, so ErrCode 0 and an empty ErrStr mean success until
     * the request writes otherwise.
     */
    protected void InitResProp() {
        ErrCode = 0;
        ErrStr = "";
    }
}
