/*
 * Exercises KeyCheck over the Ekc library when no key is found and no network key server answers.
 * Each refused call must return false and set ErrCode, set ErrType to that code's type and set
 * ErrStr to GetErrStr of that code. Each test also records which output fields a refusal clears
 * and which it keeps. A new KeyCheck is built for each test, so fields set in one test never reach
 * another. The module and item tests need no key, and one test launches the example program in a
 * separate JVM.
 */
package ssjl.kc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ssjl.kc.KeyCheck.ERR_KEY_NOT_FOUND;
import static ssjl.kc.KeyCheck.ERR_LICKEY;
import static ssjl.kc.KeyCheck.ERR_NETKEY_CONNECT;
import static ssjl.kc.KeyCheck.USB_KEY_LOCATION;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import ssjl.Ekc;
import ssjl.kc.KeyCheck.TBackgroundCheckCmd;
import ssjl.kc.KeyCheck.TErrType;

/** KeyCheck's jobs over the stand-in Ekc library, which holds no key and reaches no server. */
public class KeyCheckTest {

    private final KeyCheck kc = new KeyCheck(101, 7, 0, KeyCheck.DEFAULT_KEY_LOCATION, "INIT-KEY",
            System.getProperty("user.dir"));

    /** A refused step returns false and leaves its code, that code's type and its text. */
    private void assertRefused(boolean result, int code, int type) {
        assertFalse(result);
        assertEquals(code, kc.ErrCode);
        assertEquals(type, kc.ErrType);
        // Matching ErrStr to the text for the same code ties all three fields to one result.
        assertEquals(kc.GetErrStr(code), kc.ErrStr);
        assertFalse(kc.ErrStr.isEmpty());
    }

    @Test
    public void keyServiceIsTakenAndClearsTheLastError() {
        assertTrue(kc.OpenKeySrv(KeyCheck.LOCAL_SRV));
        // SetKeyCache reports through its int return, where 0 is taken as success.
        assertEquals(0, kc.SetKeyCache(1));
        // The CheckKey result is ignored: the checks below only need the later CloseKeySrv to
        // leave the success code, type and text.
        kc.CheckKey();
        assertTrue(kc.TerminateKeySrv(KeyCheck.LOCAL_SRV));
        kc.CloseKeySrv(KeyCheck.LOCAL_SRV);
        assertEquals(0, kc.ErrCode);
        assertEquals(TErrType.errSuccess, kc.ErrType);
        assertEquals(kc.GetErrStr(0), kc.ErrStr);
    }

    @Test(timeout = 60000)
    public void startWithoutTheLibraryTellsWhatIsMissingAndFails() throws Exception {
        File output = File.createTempFile("start", ".txt");
        output.deleteOnExit();
        // An empty directory as java.library.path gives the JVM nowhere to load the native library
        // from, which is the failure this test needs.
        File noLibrary = Files.createTempDirectory("no-ekc").toFile();
        noLibrary.deleteOnExit();
        // The example runs as a single source file, so target/classes must hold the compiled ssjl
        // classes. Headless mode keeps AWT from needing a display, and output and errors go to one
        // file.
        Process start = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Djava.library.path=" + noLibrary, "-cp", "target/classes",
                "examples/KeyCheckExample.java", "101", "7", "INIT-KEY", "ACT-KEY", "http://localhost:8080/activation")
                .redirectErrorStream(true).redirectOutput(output).start();
        // The test expects exit code 1 and, in the output, the request to place the system files.
        assertEquals(1, start.waitFor());
        String text = new String(Files.readAllBytes(output.toPath()), "UTF-8");
        assertTrue(text, text.contains("Please place the system files"));
    }

    @Test
    public void errorTextLeavesTheLastResultAlone() {
        kc.CheckKey();
        // GetErrStr only looks up text, so ErrCode, ErrType and ErrStr from CheckKey must survive
        // it.
        String text = kc.GetErrStr(ERR_LICKEY);
        assertFalse(text.isEmpty());
        assertNotEquals(text, kc.ErrStr);
        assertEquals(ERR_KEY_NOT_FOUND, kc.ErrCode);
        assertEquals(TErrType.errKeyNotFound, kc.ErrType);
    }

    @Test
    public void checkKeyFindsNoKey() {
        assertTrue(kc.OpenKeySrv(KeyCheck.LOCAL_SRV));
        assertRefused(kc.CheckKey(), ERR_KEY_NOT_FOUND, TErrType.errKeyNotFound);
    }

    @Test
    public void registrationIsRefusedAndClearsTheRegistrationID() {
        // RegistrationID is preset before each call, so the empty value afterwards shows that the
        // refused call cleared it.
        kc.RegistrationID = "OLD";
        // ERR_LICKEY pairs with the general errError type, while ERR_KEY_NOT_FOUND has its own
        // errKeyNotFound type.
        assertRefused(kc.InitLicKey(), ERR_LICKEY, TErrType.errError);
        assertEquals("", kc.RegistrationID);
        kc.RegistrationID = "OLD";
        assertRefused(kc.GetRegID(KeyCheck.TRegIDFormat.fmtShowAllSig), ERR_KEY_NOT_FOUND, TErrType.errKeyNotFound);
        assertEquals("", kc.RegistrationID);
        kc.RegistrationID = "OLD";
        assertRefused(kc.RemakeLicense(), ERR_LICKEY, TErrType.errError);
        assertEquals("", kc.RegistrationID);
        assertRefused(kc.IsRegistered(), ERR_KEY_NOT_FOUND, TErrType.errKeyNotFound);
    }

    @Test
    public void licenceKeysAreRefusedAndTransferClearsLicKeyTran() {
        assertRefused(kc.CheckLicKey("LIC-KEY"), ERR_LICKEY, TErrType.errError);
        assertRefused(kc.PutLicKey("LIC-KEY"), ERR_LICKEY, TErrType.errError);
        assertRefused(kc.PutLicKey("LIC-KEY", 2), ERR_LICKEY, TErrType.errError);
        kc.LicKeyTran = "OLD";
        assertRefused(kc.TransferLicense("REG-ID"), ERR_KEY_NOT_FOUND, TErrType.errKeyNotFound);
        assertEquals("", kc.LicKeyTran);
    }

    @Test
    public void keyPropertiesAndDataAreRefusedAndKeepEarlierValues() {
        kc.UserID = 5;
        kc.Modules = 3;
        kc.KeyData = "DATA";
        // Unlike the registration and transfer fields, UserID, Modules and KeyData must keep their
        // earlier values after these refusals.
        assertRefused(kc.GetKeyProperties(), ERR_KEY_NOT_FOUND, TErrType.errKeyNotFound);
        // GetKeyData returns text rather than a flag, so a refusal shows as an empty string with
        // ERR_KEY_NOT_FOUND left in ErrCode.
        assertEquals("", kc.GetKeyData(0, 8));
        assertEquals(ERR_KEY_NOT_FOUND, kc.ErrCode);
        assertRefused(kc.PutKeyData(0, 4, "DATA"), ERR_KEY_NOT_FOUND, TErrType.errKeyNotFound);
        assertRefused(kc.UpdateLimitKey(), ERR_KEY_NOT_FOUND, TErrType.errKeyNotFound);
        assertEquals(5, kc.UserID);
        assertEquals(3, kc.Modules);
        assertEquals("DATA", kc.KeyData);
    }

    @Test
    public void usbKeyIsNotFound() {
        kc.UserID = 5;
        assertRefused(kc.InstallKey(USB_KEY_LOCATION), ERR_KEY_NOT_FOUND, TErrType.errKeyNotFound);
        assertRefused(kc.InstallKey(USB_KEY_LOCATION, KeyCheck.FAIL_IF_EXISTS), ERR_KEY_NOT_FOUND,
                TErrType.errKeyNotFound);
        assertRefused(kc.RemoveKey(USB_KEY_LOCATION), ERR_KEY_NOT_FOUND, TErrType.errKeyNotFound);
        assertEquals(5, kc.UserID);
    }

    @Test(timeout = 60000)
    public void backgroundChecksReportOnTheirOwnThreadsUntilStopped() throws InterruptedException {
        BlockingQueue<String> calls = new LinkedBlockingQueue<String>();
        // Each entry records the calling thread's name, the server index, the code and the text,
        // so the test can tell which background thread reported.
        Ekc.evResultProc callback = (nSrvIdx, nErrCode, strErrStr) ->
                calls.add(Thread.currentThread().getName() + " " + nSrvIdx + " " + nErrCode + " " + strErrStr);
        // The expected tail is server index 0, then ERR_KEY_NOT_FOUND and its text, giving entries
        // such as the thread name followed by " 0 ", the code, a space and the text.
        String result = " 0 " + ERR_KEY_NOT_FOUND + " " + kc.GetErrStr(ERR_KEY_NOT_FOUND);
        int cmd = TBackgroundCheckCmd.bgcDefault;

        assertTrue(kc.SetBackgroundCheck(1, cmd, callback));
        assertEquals("BackgroundCheckThread" + result, calls.poll(10, TimeUnit.SECONDS));
        // After this call with 0, the next expected entry comes from the client thread, so no
        // further BackgroundCheckThread entry may be queued ahead of it.
        assertTrue(kc.SetBackgroundCheckAndValidation(0, cmd, callback, "http://localhost:8080/activation", 0, 42, 0));
        assertTrue(kc.SetClientBackgroundCheckAndValidation(1, cmd, callback, "", 0, 42, 0));
        assertEquals("ClientBackgroundCheckThread" + result, calls.poll(10, TimeUnit.SECONDS));
        assertTrue(kc.SetClientBackgroundCheck(0, cmd, callback));
        // No entry within three seconds, after both checks were given 0, means no callback came;
        // the 60-second timeout bounds all the waits.
        assertNull(calls.poll(3, TimeUnit.SECONDS));
    }

    @Test
    public void backgroundResultAndServerCheckAreRefused() {
        assertRefused(kc.GetBackgroundResult(), ERR_KEY_NOT_FOUND, TErrType.errKeyNotFound);
        // Unlike the local calls, the server check fails with ERR_NETKEY_CONNECT.
        assertRefused(kc.SetServerBackgroundCheck(10, 0), ERR_NETKEY_CONNECT, TErrType.errError);
    }

    @Test
    public void destructionIsRefusedAndClearsTheDestroyCode() {
        kc.DestroyCode = "OLD";
        assertRefused(kc.DestroyLicense(), ERR_KEY_NOT_FOUND, TErrType.errKeyNotFound);
        assertEquals("", kc.DestroyCode);
    }

    @Test
    public void networkKeyServerIsNotReachedAndLoggedInStays() {
        assertRefused(kc.NetKeyConnect(), ERR_NETKEY_CONNECT, TErrType.errError);
        assertRefused(kc.NetKeyConnect(5000), ERR_NETKEY_CONNECT, TErrType.errError);
        assertRefused(kc.NetKeyConnect("netkey.cfg"), ERR_NETKEY_CONNECT, TErrType.errError);
        assertRefused(kc.NetKeyCheckConnection(), ERR_NETKEY_CONNECT, TErrType.errError);
        assertRefused(kc.IsConnected(), ERR_NETKEY_CONNECT, TErrType.errError);
        assertRefused(kc.NetKeyLogin("App", "Module", 0), ERR_NETKEY_CONNECT, TErrType.errError);
        // A refused login leaves LoggedIn false, and the refused logout below must leave the
        // hand-set true untouched.
        assertFalse(kc.LoggedIn);
        kc.LoggedIn = true;
        assertRefused(kc.NetKeyLogout(), ERR_NETKEY_CONNECT, TErrType.errError);
        assertTrue(kc.LoggedIn);
        assertRefused(kc.NetKeyCheckLogin(), ERR_NETKEY_CONNECT, TErrType.errError);
        assertRefused(kc.IsLoggedIn(), ERR_NETKEY_CONNECT, TErrType.errError);
        assertRefused(kc.NetKeyCheckOut(10), ERR_NETKEY_CONNECT, TErrType.errError);
        assertRefused(kc.NetKeyReturn(), ERR_NETKEY_CONNECT, TErrType.errError);
        kc.NetKeyDisconnect();
    }

    @Test
    public void connectLessStatusIsRefusedAndLeavesTheCallersValues() {
        // IntRef is an inner class, so it is created through the KeyCheck instance. The refused
        // call must not write into either holder.
        Ekc.IntRef intervals = kc.new IntRef(5);
        Ekc.IntRef idle = kc.new IntRef(6);
        assertRefused(kc.GetConnectLessStatus(KeyCheck.TConnectLessType.cnlUSBKey, intervals, idle),
                ERR_KEY_NOT_FOUND, TErrType.errKeyNotFound);
        assertEquals(5, intervals.Value);
        assertEquals(6, idle.Value);
    }

    @Test
    public void keyValueIsRefusedAndReadsZero() {
        kc.KeyValueCode = "VALUE-CODE";
        assertRefused(kc.SetKeyValue(), ERR_KEY_NOT_FOUND, TErrType.errKeyNotFound);
        // GetKeyValue reads 0 and leaves ErrCode at 0, so a 0 value alone does not reveal the
        // earlier refusal.
        assertEquals(0, kc.GetKeyValue(1));
        assertEquals(0, kc.ErrCode);
    }

    @Test
    public void internalKeyIsNotFound() {
        assertRefused(kc.SetInternalKey(KeyCheck.TInternalKeyCmd.inkSetNonGenuineFlag), ERR_KEY_NOT_FOUND,
                TErrType.errKeyNotFound);
    }

    @Test
    public void moduleAndItemFlagsAreReadFromTheirBits() {
        // 0x5 is binary 101: module 1 is bit 0 and module 3 is bit 2, both set, while bit 1 for
        // module 2 is clear.
        kc.Modules = 0x5;
        assertTrue(kc.IsModuleEnabled(1));
        assertFalse(kc.IsModuleEnabled(2));
        assertTrue(kc.IsModuleEnabled(3));
        kc.Items1 = 0x1;
        kc.Items2 = 0x2;
        kc.Items3 = 0x4;
        // Item n of group g is bit n-1 of Items g. For example, group 4 item 64 is bit 63, the
        // long's sign bit. The test expects group 0 to answer true and group 5 to answer false.
        kc.Items4 = 1L << 63;
        assertTrue(kc.IsItemEnabled(1, 1));
        assertTrue(kc.IsItemEnabled(2, 2));
        assertTrue(kc.IsItemEnabled(3, 3));
        assertTrue(kc.IsItemEnabled(4, 64));
        assertFalse(kc.IsItemEnabled(2, 1));
        assertTrue(kc.IsItemEnabled(0, 1));
        assertFalse(kc.IsItemEnabled(5, 1));
    }

    @Test
    public void settingsAreTakenAndInstantProtectionRefuses() {
        kc.SetAppPath("/opt/app");
        kc.SetInternalFlag(KeyCheck.NO_UPDATING_EXEC_COUNT);
        kc.SetAgentStartup("agent");
        kc.CheckKey();
        // InstantProtection answers false while ErrCode ends at 0, so this refusal is not reported
        // through ErrCode. AppPath keeps the value given to SetAppPath.
        assertFalse(kc.InstantProtection());
        assertEquals(0, kc.ErrCode);
        assertEquals("/opt/app", kc.AppPath);
    }
}
