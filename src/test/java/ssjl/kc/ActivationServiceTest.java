/*
 * Checks that every ActivationService request, once the service has a KeyCheck and a service URL,
 * fails with ERR_LICENSING and an error text naming that URL. It also checks that the requests
 * that fill result fields reset those fields when refused. JUnit builds a new test object for each
 * test, so each test starts from an unused service.
 */
package ssjl.kc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** ActivationService's requests, which the stand-in's activation service always refuses. */
public class ActivationServiceTest {

    private static final String URL = "http://localhost:8080/activation";

    private final ActivationService service = new ActivationService();

    @Before
    public void joinKeyCheck() {
        // Requests read both Kc and ServiceUrl, so the setup fills them before every test.
        service.Kc = new KeyCheck(101, 7, 0, KeyCheck.DEFAULT_KEY_LOCATION, "INIT-KEY",
                System.getProperty("user.dir"));
        service.ServiceUrl = URL;
    }

    /** A refused request returns false with ERR_LICENSING and the service's text. */
    private void assertRefused(boolean result) {
        assertFalse(result);
        assertEquals(KeyCheck.ERR_LICENSING, service.ErrCode);
        // ErrStr is also the failure message, so a mismatch prints the text the service gave.
        assertTrue(service.ErrStr, service.ErrStr.contains(URL));
    }

    @Test
    public void activationIsRefusedAndEmptiesTheLicenseKey() {
        service.LicenseKey = "OLD";
        assertRefused(service.ActivateLicense("ACT-KEY", "REG-ID"));
        assertEquals("", service.LicenseKey);
    }

    @Test
    public void otherRequestsAreRefusedAndStatusStaysAtDefaults() {
        // Non-default values go in first, so the checks after GetStatus prove that it reset them
        // rather than leaving the defaults.
        service.ActivationMode = ActivationService.MODE_LICENSE_REACTIVATION;
        service.Activated = true;
        service.RegIDTran = "OLD";
        assertRefused(service.GetStatus("ACT-KEY"));
        assertEquals(ActivationService.MODE_NOT_APPLICABLE, service.ActivationMode);
        assertFalse(service.Activated);
        assertEquals("", service.RegIDTran);
        assertRefused(service.CheckUserID("ACT-KEY", 5));
        assertRefused(service.ConfirmDestroyCode("ACT-KEY", "DESTROY-CODE"));
        assertRefused(service.DeactivateLicense("ACT-KEY", "LIC-KEY-TRAN"));
        // The key is preset again so the empty value afterwards shows that ReactivateLicense
        // clears it, as ActivateLicense does.
        service.LicenseKey = "OLD";
        assertRefused(service.ReactivateLicense("ACT-KEY", "LIC-KEY-TRAN", "REG-ID"));
        assertEquals("", service.LicenseKey);
        assertRefused(service.SaveRegName("ACT-KEY", "Name", "Organisation"));
    }
}
