package app.pay;

import sms.pay.api.SmsSender;

/**
 * Sends the pay message for PayManager.sendRequest: the token (the order text) to the url (the
 * short code) through the billing host, then sets the state to 4 when paid or -1 when refused.
 */
final class PayWorker implements Runnable {

	/** All of PayManager's request data is static; the instance is not needed. */
	PayWorker(PayManager manager) {
	}

	public void run() {
		PayManager.postMessage("正在发送短信，请稍候……");
		// State 2 marks the send as under way until send returns.
		PayManager.state = 2;
		boolean paid = SmsSender.send(PayManager.getUrl(), PayManager.getToken());
		// After a timeout sendRequest has already returned; the state is no longer this worker's.
		if (PayManager.getState() == 5) {
			return;
		}
		if (paid) {
			PayManager.postMessage("短信发送成功");
			PayManager.state = 4;
		} else {
			// -1 tells sendRequest that the message was refused.
			PayManager.state = -1;
		}
	}
}
