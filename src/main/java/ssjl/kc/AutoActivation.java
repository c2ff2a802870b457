/*
 * Chains the KeyCheck object's local license steps with the inherited service requests to run
 * complete activation, reactivation, upgrade, transfer and destroy sequences. Each public method
 * first stores the given KeyCheck in Kc, because the inherited requests read Kc.SrvIdx, then runs
 * its steps in order and stops at the first one that fails. A failing KeyCheck step has its
 * ErrCode and ErrStr copied, a failing service request keeps its own error fields, and a rejected
 * mode or user ID sets a fixed ErrStr. GetStatus fills ActivationMode, RegIDTran and LicUpgradeID,
 * which later steps read, so it must run before them.
 */
package ssjl.kc;

public class AutoActivation extends ActivationService {

    /**
     * The implicit super() call runs ActivationService's no-argument constructor, which resets all
     * fields before ServiceUrl is set here.
     */
    public AutoActivation(String strServiceUrl) {
        ServiceUrl = strServiceUrl;
    }

    public boolean GetActivationStatus (KeyCheck Kc, String strActivationKey) {
        // Assigned before anything else because GetStatus reads Kc.SrvIdx.
        this.Kc = Kc;
        InitResProp ();

        return GetStatus (strActivationKey);
    }
    public boolean AutoActivate(KeyCheck Kc, String strActivationKey)
    {
        this.Kc = Kc;
        InitResProp ();


        // A false InitLicKey stops the sequence before any service request, and KeyCheck's error
        // is copied.
        if (Kc.InitLicKey()) {
            if (ActivateLicense (strActivationKey, Kc.RegistrationID)) {
                // LicUpgradeID is not written by ActivateLicense; it holds the value from the last
                // GetStatus on this object, or 0 if none has run.
                if (Kc.PutLicKey (LicenseKey, LicUpgradeID) ) {
                    return true;
                } else {
                    ErrCode = Kc.ErrCode;
                    ErrStr = Kc.ErrStr;
                }
            }
        } else {
            ErrCode = Kc.ErrCode;
            ErrStr = Kc.ErrStr;
        }
        return false;
    }
    public boolean AutoReactivate(KeyCheck Kc, String strActivationKey) {
        this.Kc = Kc;
        InitResProp ();

        if (Kc.InitLicKey()) {
            if (GetStatus (strActivationKey)) {
                // Reactivation goes ahead only in modes 4, 5 or 7; mode 1, for example, ends with
                // "Reactivation not allowed" while ErrCode stays 0 from the successful GetStatus,
                // so only the false return marks the failure.
                if (ActivationMode == MODE_LICENSE_REPLACEMENT_OR_DEACTIVATION ||
                        ActivationMode == MODE_LICENSE_DEACTIVATION ||
                        ActivationMode == MODE_LICENSE_REACTIVATION) {
                    // Kc.UserID is read only after GetKeyProperties succeeds.
                    if (Kc.GetKeyProperties ()) {
                        if (CheckUserID (strActivationKey, Kc.UserID)) {
                            // RegIDTran comes from the GetStatus call above; after the transfer,
                            // InitLicKey runs again before Kc.LicKeyTran and Kc.RegistrationID are
                            // sent to ReactivateLicense.
                            if (Kc.TransferLicense (RegIDTran)) {
                                if (Kc.InitLicKey ()) {
                                    if (ReactivateLicense (strActivationKey, Kc.LicKeyTran, Kc.RegistrationID)) {
                                        if (Kc.PutLicKey (LicenseKey, LicUpgradeID)) {
                                            return true;
                                        } else {
                                            ErrCode = Kc.ErrCode;
                                            ErrStr = Kc.ErrStr;
                                        }
                                    }
                                } else {
                                    ErrCode = Kc.ErrCode;
                                    ErrStr = Kc.ErrStr;
                                }
                            } else {
                                ErrCode = Kc.ErrCode;
                                ErrStr = Kc.ErrStr;
                            }
                        } else {
                            // Only ErrStr is replaced, so ErrCode keeps the code that CheckUserID
                            // received from the service.
                            ErrStr = "User ID mismatch";
                        }
                    } else {
                        ErrCode = Kc.ErrCode;
                        ErrStr = Kc.ErrStr;
                    }
                } else {
                    ErrStr = "Reactivation not allowed";
                }
            }
        } else {
            ErrCode = Kc.ErrCode;
            ErrStr = Kc.ErrStr;
        }
        return false;
    }
    
    public boolean AutoActivateUpgrade(KeyCheck Kc, String strActivationKey) {
        this.Kc = Kc;
        InitResProp ();

        if (Kc.InitLicKey()) {
            if (GetStatus (strActivationKey)) {
                // The && skips CheckUserID when the key is not registered; a false IsRegistered or
                // a rejected user ID falls through to a fresh ActivateLicense, which resets the
                // error fields.
                if (Kc.IsRegistered() && CheckUserID (strActivationKey, Kc.UserID)) {
                    // A service LicUpgradeID of 3 against a local 2, for example, triggers
                    // transfer and reactivation; equal IDs in any mode other than 7 return true
                    // with "License Complete" and no license change.
                    if (ActivationMode == MODE_LICENSE_REACTIVATION ||  
                            (LicUpgradeID != Kc.LicUpgradeID)) {
                        if (Kc.TransferLicense (RegIDTran)) {
                            if (Kc.InitLicKey ()) {
                                if (ReactivateLicense (strActivationKey, Kc.LicKeyTran, Kc.RegistrationID)) {
                                    if (Kc.PutLicKey (LicenseKey, LicUpgradeID)) {
                                        // Success paths set a descriptive ErrStr while ErrCode
                                        // stays 0.
                                        ErrStr = "Upgrade Complete";
                                        return true;
                                    } else {
                                        ErrCode = Kc.ErrCode;
                                        ErrStr = Kc.ErrStr;
                                    }
                                }
                            } else {
                                ErrCode = Kc.ErrCode;
                                ErrStr = Kc.ErrStr;
                            }
                        } else {
                            ErrCode = Kc.ErrCode;
                            ErrStr = Kc.ErrStr;
                        }
                    } else {
                        ErrCode = 0;
                        ErrStr = "License Complete";
                        return true;
                    }
                } else {
                    if (ActivateLicense (strActivationKey, Kc.RegistrationID)) {
                        if (Kc.PutLicKey (LicenseKey, LicUpgradeID)) {
                            ErrStr = "Activation Complete";
                            return true;
                        } else {
                            ErrCode = Kc.ErrCode;
                            ErrStr = Kc.ErrStr;
                        }
                    }
                }
            }
        } else {
            ErrCode = Kc.ErrCode;
            ErrStr = Kc.ErrStr;
        }
        return false;
    }
    
    public boolean AutoTransfer(KeyCheck Kc, String strActivationKey) {
        this.Kc = Kc;
        InitResProp ();

        if (Kc.InitLicKey()) {
            if (GetStatus (strActivationKey)) {
                // Transfer is allowed only in modes 4 or 5, whereas reactivation also accepts mode
                // 7.
                if (ActivationMode == MODE_LICENSE_REPLACEMENT_OR_DEACTIVATION  ||
                        ActivationMode == MODE_LICENSE_DEACTIVATION ) {
                    if (Kc.GetKeyProperties ()) {
                        if (CheckUserID (strActivationKey, Kc.UserID)) {
                            if (Kc.TransferLicense (RegIDTran)) {
                                // Kc.LicKeyTran is read only after TransferLicense returns true,
                                // and is then sent with the activation key to DeactivateLicense.
                                if (DeactivateLicense (strActivationKey, Kc.LicKeyTran)){
                                    return true;
                                }
                            } else {
                                ErrCode = Kc.ErrCode;
                                ErrStr = Kc.ErrStr;
                            }
                        } else {
                            ErrStr = "User ID mismatch";
                        }
                    } else {
                        ErrCode = Kc.ErrCode;
                        ErrStr = Kc.ErrStr;
                    }
                } else {
                    ErrStr = "Transfer not Allowed";
                }
            }
        } else {
            ErrCode = Kc.ErrCode;
            ErrStr = Kc.ErrStr;
        }
        return false;
    }
    
    public boolean AutoDestroy (KeyCheck Kc, String strActivationKey){
        this.Kc = Kc;
        InitResProp ();
        
        // Neither InitLicKey nor GetStatus runs here, so destruction does not depend on the
        // service-side activation mode.
        if (Kc.GetKeyProperties ()) {
            if (CheckUserID (strActivationKey, Kc.UserID)) {
                if (Kc.DestroyLicense ()) {
                    // Kc.DestroyCode is read only after DestroyLicense succeeds, and true is
                    // returned only once the service confirms that code.
                    if (ConfirmDestroyCode (strActivationKey, Kc.DestroyCode)) {
                        return true;
                    }                        
                } else {
                    ErrCode = Kc.ErrCode;
                    ErrStr = Kc.ErrStr;
                }
            } else {
                ErrStr = "User ID mismatch";
            }
        } else {
            ErrCode = Kc.ErrCode;
            ErrStr = Kc.ErrStr;
        }
        return false;
    }
}
