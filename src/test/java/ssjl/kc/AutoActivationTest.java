/*
 * Checks that each AutoActivation flow stops at its first failing step and copies that step's
 * ErrCode and GetErrStr text into its own ErrCode and ErrStr. The flows that begin with InitLicKey
 * fail with ERR_LICKEY, and AutoDestroy fails at GetKeyProperties with ERR_KEY_NOT_FOUND.
 * GetActivationStatus fails at the service with ERR_LICENSING.
 */
package ssjl.kc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** AutoActivation's flows, each ending at the stand-in's first refusal. */
public class AutoActivationTest {

    private static final String URL = "http://localhost:8080/activation";

    private final KeyCheck kc = new KeyCheck(101, 7, 0, KeyCheck.DEFAULT_KEY_LOCATION, "INIT-KEY",
            System.getProperty("user.dir"));
    private final AutoActivation activation = new AutoActivation(URL);

    /** The flow failed and took the KeyCheck step's code and text. */
    private void assertCopied(boolean result, int code) {
        assertFalse(result);
        assertEquals(code, activation.ErrCode);
        // Comparing with KeyCheck's own text for the code makes a flow fail here if it kept its
        // own message or another step's text.
        assertEquals(kc.GetErrStr(code), activation.ErrStr);
        assertFalse(activation.ErrStr.isEmpty());
    }

    @Test
    public void autoActivateCopiesTheRefusedInitLicKey() {
        assertCopied(activation.AutoActivate(kc, "ACT-KEY"), KeyCheck.ERR_LICKEY);
    }

    @Test
    public void flowsStartingWithInitLicKeyCopyItsRefusal() {
        assertCopied(activation.AutoReactivate(kc, "ACT-KEY"), KeyCheck.ERR_LICKEY);
        assertCopied(activation.AutoActivateUpgrade(kc, "ACT-KEY"), KeyCheck.ERR_LICKEY);
        assertCopied(activation.AutoTransfer(kc, "ACT-KEY"), KeyCheck.ERR_LICKEY);
    }

    @Test
    public void autoDestroyCopiesTheRefusedGetKeyProperties() {
        assertCopied(activation.AutoDestroy(kc, "ACT-KEY"), KeyCheck.ERR_KEY_NOT_FOUND);
    }

    @Test
    public void activationStatusGivesTheServiceRefusal() {
        assertFalse(activation.GetActivationStatus(kc, "ACT-KEY"));
        assertEquals(KeyCheck.ERR_LICENSING, activation.ErrCode);
        // Here the text comes from the service, not from GetErrStr, so only the URL inside it is
        // checked.
        assertTrue(activation.ErrStr, activation.ErrStr.contains(URL));
    }
}
