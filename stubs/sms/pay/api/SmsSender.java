package sms.pay.api;

/**
 * Stand-in for the phone's message send of the SMS pay service (the operator charges for the
 * message). It sends nothing and answers refused. Only a test may switch it to paid with
 * setPaid; nothing in src/main calls setPaid.
 */
public class SmsSender {
    private static boolean paid = false;
    /** Number of messages asked for, paid or not. */
    public static int sent = 0;

    /** For tests only. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    /** Returns true when the message was paid for. */
    public static boolean send(String address, String text) {
        ++sent;
        return paid;
    }
}
