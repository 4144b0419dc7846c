/*
 * Runs one network payment at a time, through static state shared with a worker thread. open
 * registers the listener and mode and returns the single instance. sendRequest validates its
 * input, waits out any earlier worker, starts PayWorker and polls state every 100 ms until it
 * shows success, timeout or an error, giving up after 200 seconds. The package-private getters
 * pass url, token and mode on, and postMessage relays text to the listener.
 */
package app.pay;

import app.game.GameCanvas;

/**
 * 支付管理类
 */
final public class PayManager {

	public static final int MODE_PREPAY = 0;
	/** 此模式下请求地址不加前缀 */
	public static final int MODE_AUTO = 2;

	/**支付空闲状态值*/
	private static final int STATE_IDLE = 0;
	/** 正在支付状态值*/
	private static final int STATE_PAYING = 1;
	/** 支付成功状态值*/
	private static final int STATE_SUCCESS = 4;
	/**支付超时状态值*/
	private static final int STATE_TIMEOUT = 5;

	/**网络支付状态*/
	public static volatile int state = STATE_IDLE;

	private static int mode = MODE_PREPAY;
	private static String token;
	private static String url;
	private static PayManager instance;
	private static MessageListener listener;
	private static Thread worker;

	/**
	 * 获取支付管理对象
	 * @param listener  设置消息的接收对象
	 * @param mode  支付方式，取值 0 到 2，否则返回 null
	 */
	public static PayManager open(MessageListener listener,int mode) {
		if (listener == null) {
			return null;
		}
		if (mode < MODE_PREPAY || mode > MODE_AUTO) {
			return null;
		}
		PayManager.listener = listener;
		PayManager.mode = mode;
		if (instance == null) {
			instance = new PayManager();
		}
		return instance;
	}

	private PayManager() {
		reset();
	}

	/**
	 *  发送支付请求 
	 * @param url  URL
	 * @param content  支付内容
	 * @return    最终支付状态；-2 无消息接收对象、支付方式或参数错误；-3 正在支付；-4 超时
	 */
	public int sendRequest(String url, String content) {
		if (listener == null) {
			return -2;
		}
		if (mode < MODE_PREPAY || mode > MODE_AUTO) {
			return -2;
		}
		if (url == null || url.equals("")) {
			return -2;
		}
		if (content == null || content.equals("")) {
			return -2;
		}
		// state keeps its final value after a request, so a new request gets -3 until resetState
		// returns it to idle.
		if (state != STATE_IDLE) {
			return -3;
		}
		// A worker left from a timed-out request finishes first, so its result cannot land in
		// this one.
		reset();

		// Outside MODE_AUTO, the address is prefixed with GameCanvas.langLines[2].
		if (mode != MODE_AUTO) {
			PayManager.url = new String(GameCanvas.langLines[2] + url);
		} else {
			PayManager.url = new String(url);
		}
		token = new String(content);
		state = STATE_PAYING;
		worker = new Thread(new PayWorker(this));
		worker.start();

		long now = System.currentTimeMillis();
		int res = -1;
		try {
			while (true) {
				long timeout = System.currentTimeMillis() - now;
				// A negative state is treated as a finished error and returned unchanged.
				if (state == STATE_SUCCESS || state == STATE_TIMEOUT || state <= -1) {
					res = state;
					break;
				}

				// 200 * 1000 ms is 200 seconds. The listener is told with langLines[3], and the
				// worker is left running until the next reset.
				if (timeout > 200 * 1000) {
					state = STATE_TIMEOUT;
					notifyListener(GameCanvas.langLines[3]);
					res = -4;
					break;
				}
				Thread.currentThread();

				Thread.sleep(100);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	private static void reset() {
		state = STATE_IDLE;
		// Waits with no time limit, checking every 200 ms, for the previous worker to end.
		if (worker != null) {
			while (worker.isAlive()) {
				try {

					Thread.sleep(200);

				} catch (InterruptedException e) {
				}
			}
			worker = null;
		}
	}

	private static void notifyListener(String mesg) {
		if (listener != null) {
			listener.showMessage(mesg);
		}
	}

	/**
	 * 获取当前支付状态
	 * @return   支付状态 
	 */
	public static int getState() {
		return state;
	}

	/**
	 * 重新设置当前支付状态为空闲状态
	 */
	public static void resetState() {
		// Unlike reset, this does not wait for the worker.
		state = STATE_IDLE;
	}

	static int getMode() {
		return mode;
	}

	static void postMessage(String mesg) {
		notifyListener(mesg);
	}

	static String getUrl() {
		return url;
	}

	static String getToken() {
		return token;
	}
}
