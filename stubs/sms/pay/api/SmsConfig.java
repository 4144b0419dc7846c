package sms.pay.api;

/**
 * Stand-in for the SMS pay SDK's price configuration. Mode 0 is one of the two modes
 * GameCanvas.loadLanguage handles: pay item 0 costs two messages of 2 yuan each.
 */
public class SmsConfig {

    public static int getPriceMode() {
        return 0;
    }
}
