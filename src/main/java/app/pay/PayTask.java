package app.pay;

import app.game.GameCanvas;

/**
 * One charge for one confirmed round of the pay prompt. PayCanvas.pay() starts it and waits
 * until loading is cleared. The request goes through the prompt's PayManager; a paid round
 * leaves the state at 4 for the success screen, a refused one shows its message and goes back
 * to 0, a timeout leaves 5.
 */
final class PayTask implements Runnable {
    private PayCanvas canvas;

    PayTask(PayCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        try {
            int item = this.canvas.itemIndex;
            // A purchase that was completed before starts again from its first message.
            if(PayCanvas.counts[item] >= GameCanvas.langParams[item][0]) {
                PayCanvas.counts[item] = 0;
            }

            // A paid first round leaves the state at 4; sendRequest needs it idle.
            PayManager.resetState();
            // A result of 4 is a paid round. -4 skips both branches and leaves the state as
            // PayManager set it. Any other result is a refusal.
            this.canvas.resultCode = this.canvas.payManager.sendRequest(PayCanvas.productId, PayCanvas.orderInfo);
            if(this.canvas.resultCode == 4) {
                ++PayCanvas.counts[item];
                // Adds langParams[item][1] once per paid message, so an item that needs 2 messages
                // adds it twice.
                PayCanvas.consumed += GameCanvas.langParams[item][1];
                // The item is bought only once all of its messages are paid.
                PayCanvas.success = PayCanvas.counts[item] >= GameCanvas.langParams[item][0];
            } else if(this.canvas.resultCode != -4) {
                // Refused: the message stays on screen for a moment, then the prompt returns.
                PayManager.postMessage("支付失败");
                // State 3 keeps the failure message showing during the sleep.
                PayManager.state = 3;
                try {
                    Thread.sleep(1500L);
                } catch (InterruptedException e) {
                    ;
                }
                PayManager.resetState();
            }
        } finally {
            // Kept in finally so that pay() stops waiting even when the request throws.
            PayCanvas.loading = false;
        }
    }
}
