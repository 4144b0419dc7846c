package app.pay;

/**
 * 消息监听器
 */
public interface MessageListener {
	/**
	 * 显示信息
	 * @param message   信息内容
	 */
	public void showMessage(String message);

}
