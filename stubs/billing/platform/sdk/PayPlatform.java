package billing.platform.sdk;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the billing platform SDK (the operator's pay service that hands the game its
 * order fields and ids). It holds no account or key: the ids are placeholders, and a request
 * built from them is still sent through sms.pay.api.SmsSender, which refuses it.
 */
public class PayPlatform {

    /** Accepts a null MIDlet and never throws: it runs inside the GameCanvas constructor. */
    public PayPlatform(MIDlet midlet) {
    }

    /** 0: the order string is built from getPayInfo and the ids below. */
    public static int getPayType() {
        return 0;
    }

    /** [0] first order field, [1] product id (the short code the message goes to). */
    public static String[] getPayInfo(int kind) {
        return new String[] {"0", "00000"};
    }

    public static String getPlayerId() {
        return "0";
    }

    public static String getServerId() {
        return "0";
    }

    public static String getChannelId() {
        return "0";
    }

    public static String getAccountId() {
        return "0";
    }

    public static String getDeviceId() {
        return "0";
    }
}
