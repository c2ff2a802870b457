import ssjl.kc.AutoActivation;
import ssjl.kc.KeyCheck;

/**
 * Protects a program as the library is meant to be used: check the key, and when that fails,
 * activate the licence online.
 * Arguments: key ID, program ID, init licence key, activation key, activation service URL.
 */
public class KeyCheckExample {

    /**
     * Fewer than five arguments, or a key or program ID that is not a number, throws here before
     * any key work starts.
     */
    public static void main(String[] args) {
        int keyID = Integer.parseInt(args[0]);
        int programID = Integer.parseInt(args[1]);
        String initKey = args[2];
        String activationKey = args[3];
        String url = args[4];

        KeyCheck kc = new KeyCheck(keyID, programID, 0, KeyCheck.DEFAULT_KEY_LOCATION, initKey,
                System.getProperty("user.dir"));
        // The result of opening the service is only printed, so CheckKey runs even when the
        // service did not open.
        print("OpenKeySrv", kc.OpenKeySrv(KeyCheck.LOCAL_SRV), kc);
        // print passes the result back, so the same call logs the check and decides whether to
        // activate online.
        if (!print("CheckKey", kc.CheckKey(), kc)) {
            AutoActivation activation = new AutoActivation(url);
            boolean activated = activation.AutoActivate(kc, activationKey);
            System.out.println("AutoActivate: " + activated + " ErrCode=" + activation.ErrCode
                    + " ErrStr=" + activation.ErrStr);
        }
        // CloseKeySrv returns nothing here, so its outcome is read from ErrCode, where 0 means
        // success.
        kc.CloseKeySrv(KeyCheck.LOCAL_SRV);
        print("CloseKeySrv", kc.ErrCode == 0, kc);
    }

    private static boolean print(String step, boolean result, KeyCheck kc) {
        System.out.println(step + ": " + result + " ErrCode=" + kc.ErrCode + " ErrType=" + kc.ErrType
                + " ErrStr=" + kc.ErrStr);
        return result;
    }
}
